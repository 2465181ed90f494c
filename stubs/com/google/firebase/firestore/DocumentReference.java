/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), written for this app: the path of
 * one document, e.g. clients/<uid>/summary/summary.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {
    final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(FirebaseFirestore.childPath(path, collectionPath));
    }

    /**
     * Returns an already completed task. A missing document gives a snapshot whose toObject
     * returns null.
     */
    public Task<DocumentSnapshot> get(Source source) {
        return Tasks.forResult(new DocumentSnapshot(FirebaseFirestore.read(path)));
    }
}
