/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), written for this app: the path of
 * one collection, e.g. clients/<uid>/bills.
 */
package com.google.firebase.firestore;

import java.util.Collections;

public class CollectionReference extends Query {

    CollectionReference(String path) {
        super(path, Collections.emptyList());
    }

    /**
     * The id is a single path segment: it must not be empty or contain '/'.
     */
    public DocumentReference document(String documentPath) {
        return new DocumentReference(FirebaseFirestore.childPath(collectionPath, documentPath));
    }
}
