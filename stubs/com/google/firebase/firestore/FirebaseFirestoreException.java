/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), written for this app: the error
 * a transaction function throws.
 */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {

    /**
     * Only the codes this app uses.
     */
    public enum Code {
        ABORTED
    }

    private final Code code;

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
