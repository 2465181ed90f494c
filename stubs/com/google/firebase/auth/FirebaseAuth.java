/*
 * Stand-in for Firebase Auth (com.google.firebase.auth), written for this app: no server; the
 * signed-in user is kept in a private preferences file of the app, so it survives a restart and
 * is gone once the app's data is cleared.
 */
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class FirebaseAuth {
    private static final String PREFERENCES_NAME = "firebase_auth_stand_in";
    private static final String KEY_UID = "uid";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_DISPLAY_NAME = "displayName";

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    /**
     * Throws IllegalStateException when no application is running. The instance keeps no state
     * of its own: each call reads the preferences of the application running at that moment.
     */
    public static FirebaseAuth getInstance() {
        application();
        return INSTANCE;
    }

    /**
     * Returns the signed-in user, or null when no one has signed in.
     */
    public FirebaseUser getCurrentUser() {
        SharedPreferences preferences = preferences();
        String uid = preferences.getString(KEY_UID, null);
        if (uid == null) {
            return null;
        }
        return new FirebaseUser(uid, preferences.getString(KEY_EMAIL, null), preferences.getString(KEY_DISPLAY_NAME, null));
    }

    /**
     * Stand-in only, used by the stand-in sign-in screen (the real library has no such method):
     * signs in the address, replacing any signed-in user, with a uid that is a name-based UUID of
     * the lower-cased address, so the same address always gets the same uid. The address must
     * contain an '@'.
     */
    public FirebaseUser signInWithEmail(String email) {
        int at = email.indexOf('@');
        if (at < 0) {
            throw new IllegalArgumentException("Not an e-mail address: " + email);
        }
        String uid = UUID.nameUUIDFromBytes(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).toString();
        String displayName = email.substring(0, at);
        preferences().edit()
                .putString(KEY_UID, uid)
                .putString(KEY_EMAIL, email)
                .putString(KEY_DISPLAY_NAME, displayName)
                .commit();
        return new FirebaseUser(uid, email, displayName);
    }

    private static Application application() {
        Application application = ActivityThread.currentApplication();
        if (application == null) {
            throw new IllegalStateException("No application is running");
        }
        return application;
    }

    private static SharedPreferences preferences() {
        return application().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
