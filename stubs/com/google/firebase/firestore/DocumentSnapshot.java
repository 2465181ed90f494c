/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), written for this app: a document
 * as read at one moment.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    /** The stored fields, or null when the document does not exist. */
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * Returns a new object of the class, its mapped fields set from the document (fields the
     * document lacks keep the constructor's values), or null when the document does not exist.
     */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : DocumentMapper.toObject(data, valueType);
    }
}
