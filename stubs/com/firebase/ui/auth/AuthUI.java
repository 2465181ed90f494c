/*
 * Stand-in for FirebaseUI Auth (com.firebase.ui.auth), written for this app: the sign-in intent
 * opens SignInActivity, a plain e-mail screen that signs in through the FirebaseAuth stand-in.
 */
package com.firebase.ui.auth;

import android.app.ActivityThread;
import android.content.Intent;

import java.util.List;

public class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * A sign-in provider. The stand-in screen offers e-mail sign-in whatever providers are
     * given, so a config carries nothing.
     */
    public static final class IdpConfig {

        private IdpConfig() {
        }

        public static final class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public static final class SignInIntentBuilder {
        private int logo;
        private int theme;

        private SignInIntentBuilder() {
        }

        /**
         * Accepted and ignored: the stand-in screen offers e-mail sign-in only.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            return this;
        }

        /**
         * A drawable resource of the app shown above the e-mail field; 0 (the default) shows none.
         */
        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        /**
         * A style resource of the app applied to the screen; 0 (the default) keeps the app's
         * theme.
         */
        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        /**
         * The intent to start for a result: RESULT_OK once a user has signed in, RESULT_CANCELED
         * when the screen is left with back.
         */
        public Intent build() {
            return new Intent(ActivityThread.currentApplication(), SignInActivity.class)
                    .putExtra(SignInActivity.EXTRA_LOGO, logo)
                    .putExtra(SignInActivity.EXTRA_THEME, theme);
        }
    }
}
