/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), written for this app: the reads
 * and buffered writes of one runTransaction call.
 */
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.Map;

public class Transaction {

    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    /** Document data to store by path, applied only on commit; a null value deletes the document. */
    final Map<String, Map<String, Object>> writes = new LinkedHashMap<>();

    Transaction() {
    }

    /**
     * Reads the committed document. As with the real library, every read must come before the
     * first write.
     */
    public DocumentSnapshot get(DocumentReference documentRef) {
        if (!writes.isEmpty()) {
            throw new IllegalStateException("A transaction must do all its reads before its writes");
        }
        return new DocumentSnapshot(FirebaseFirestore.read(documentRef.path));
    }

    /**
     * Replaces the whole document with the object's mapped fields, copied now, so later changes
     * to the object are not stored.
     */
    public Transaction set(DocumentReference documentRef, Object data) {
        writes.put(documentRef.path, DocumentMapper.toData(data));
        return this;
    }

    public Transaction delete(DocumentReference documentRef) {
        writes.put(documentRef.path, null);
        return this;
    }
}
