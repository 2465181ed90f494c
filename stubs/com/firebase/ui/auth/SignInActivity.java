/*
 * Stand-in for FirebaseUI Auth (com.firebase.ui.auth), written for this app: the sign-in screen
 * that AuthUI's intent opens.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

/**
 * An e-mail field (id android.R.id.edit) and a "Sign in" button (id android.R.id.button1), made
 * in code since resources belong to the app. A valid-looking address signs in through
 * FirebaseAuth and finishes with RESULT_OK; any other shows an error on the field and stays.
 * Back finishes with the default RESULT_CANCELED.
 */
public class SignInActivity extends Activity {
    static final String EXTRA_LOGO = "com.firebase.ui.auth.EXTRA_LOGO";
    static final String EXTRA_THEME = "com.firebase.ui.auth.EXTRA_THEME";

    private EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        int logo = getIntent().getIntExtra(EXTRA_LOGO, 0);
        if (logo != 0) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(logo);
            layout.addView(logoView);
        }

        emailField = new EditText(this);
        emailField.setId(android.R.id.edit);
        emailField.setHint("E-mail");
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(emailField);

        Button signInButton = new Button(this);
        signInButton.setId(android.R.id.button1);
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(view -> signIn());
        layout.addView(signInButton);

        setContentView(layout);
    }

    private void signIn() {
        String email = emailField.getText().toString().trim();
        if (!looksLikeEmail(email)) {
            emailField.setError("Enter a valid e-mail address");
            return;
        }
        FirebaseAuth.getInstance().signInWithEmail(email);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * True when there is text before the '@', and after it a dot with text on both sides.
     */
    private static boolean looksLikeEmail(String email) {
        int at = email.indexOf('@');
        int dot = email.lastIndexOf('.');
        return at > 0 && dot > at + 1 && dot < email.length() - 1;
    }
}
