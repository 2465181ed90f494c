/*
 * Stand-in for Firebase Auth (com.google.firebase.auth), written for this app: the signed-in
 * user.
 */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String displayName;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The stand-in sign-in screen asks for no name, so this is the part of the address before
     * the '@'.
     */
    public String getDisplayName() {
        return displayName;
    }
}
