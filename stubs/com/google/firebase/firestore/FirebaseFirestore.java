/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), written for this app: one
 * in-memory document store for the whole process, shared by every user of the app, with no
 * server and no persistence.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /**
     * Document data by full path, e.g. "clients/<uid>/bills/<id>". Every access holds its lock.
     * Sorted, so a collection's documents come out in order of their ids.
     */
    private static final TreeMap<String, Map<String, Object>> DOCUMENTS = new TreeMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /**
     * The path is a single segment: it must not be empty or contain '/'.
     */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(childPath(null, collectionPath));
    }

    /**
     * Runs the function at once on the calling thread while holding the store's lock, so no other
     * read or write comes in between and the function runs exactly once. Its writes are applied
     * together when it returns. If it throws, nothing is written and the returned task fails with
     * that exception. The returned task is already complete.
     */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        synchronized (DOCUMENTS) {
            Transaction transaction = new Transaction();
            TResult result;
            try {
                result = updateFunction.apply(transaction);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
            for (Map.Entry<String, Map<String, Object>> write : transaction.writes.entrySet()) {
                if (write.getValue() == null) {
                    DOCUMENTS.remove(write.getKey());
                } else {
                    DOCUMENTS.put(write.getKey(), write.getValue());
                }
            }
            return Tasks.forResult(result);
        }
    }

    /**
     * Returns the stored data of the document, which is never changed in place, or null when the
     * document does not exist.
     */
    static Map<String, Object> read(String documentPath) {
        synchronized (DOCUMENTS) {
            return DOCUMENTS.get(documentPath);
        }
    }

    /**
     * Returns the stored data of the collection's own documents (not those of its
     * subcollections) in order of their ids.
     */
    static List<Map<String, Object>> documentsIn(String collectionPath) {
        String prefix = collectionPath + "/";
        List<Map<String, Object>> documents = new ArrayList<>();
        synchronized (DOCUMENTS) {
            for (Map.Entry<String, Map<String, Object>> entry : DOCUMENTS.tailMap(prefix).entrySet()) {
                if (!entry.getKey().startsWith(prefix)) {
                    break;
                }
                if (entry.getKey().indexOf('/', prefix.length()) < 0) {
                    documents.add(entry.getValue());
                }
            }
        }
        return documents;
    }

    /**
     * Appends one path segment to the parent path (null for the root). Nested paths such as
     * "a/b" are not taken.
     */
    static String childPath(String parentPath, String segment) {
        if (segment == null || segment.isEmpty() || segment.contains("/")) {
            throw new IllegalArgumentException("Invalid path segment: " + segment);
        }
        return parentPath == null ? segment : parentPath + "/" + segment;
    }
}
