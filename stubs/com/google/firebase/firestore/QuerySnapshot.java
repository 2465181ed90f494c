/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), written for this app: the
 * documents a query matched.
 */
package com.google.firebase.firestore;

import java.util.Collections;
import java.util.List;

public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = Collections.unmodifiableList(documents);
    }

    /**
     * The matching documents in order of their ids (compared as strings); empty when none match.
     */
    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }
}
