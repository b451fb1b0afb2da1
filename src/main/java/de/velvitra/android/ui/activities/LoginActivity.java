package de.velvitra.android.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.velvitra.android.R;
import de.velvitra.android.ui.fragments.LoginFragment;
import de.velvitra.android.ui.misc.TransitionHelper;

/**
 * Activity to hold the login fragment.
 */
public class LoginActivity extends AppCompatActivity {
    //request code value when logging in
    private static final int REQUEST_CODE_LOGIN = Activity.RESULT_FIRST_USER;

    //tag for the fragment to use
    private static final String FRAGMENT_LOGIN = "login";

    //the username to show in the fragment text view
    public static final String EXTRA_USERNAME = "username";

    //the password to log in with
    public static final String EXTRA_PASSWORD = "password";

    //if logging in should be automatically started
    public static final String EXTRA_AUTOLOGIN = "auto-login";

    //a reference to the login fragment
    private LoginFragment loginFragment;

    /**
     * Creates an intent to open this activity.
     *
     * @param context the context to use
     * @return the create intent
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    /**
     * Creates an intent to open this activity with the login fragment
     * having already specific data inside. Also used to start instantly
     * logging in.
     *
     * @param context  the context to use
     * @param username the username to log in with
     * @param password the password to log in with
     * @param autoLogin true if logging in should be started instantly
     * @return the created intent
     */
    public static Intent createIntent(Context context, String username, String password, boolean autoLogin) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_USERNAME, username);
        intent.putExtra(EXTRA_PASSWORD, password);
        intent.putExtra(EXTRA_AUTOLOGIN, autoLogin);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        Intent intent = getIntent();
        String username = intent.getStringExtra(EXTRA_USERNAME);
        String password = intent.getStringExtra(EXTRA_PASSWORD);

        // The fragment is added only on first creation. After a restore the fragment manager has
        // already recreated it, so it is looked up by tag instead.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // Only the username goes to the fragment. The password stays in the intent and is used
            // only for auto-login.
            args.putString(LoginFragment.ARG_USERNAME, username);

            loginFragment = new LoginFragment();
            loginFragment.setArguments(args);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, loginFragment, FRAGMENT_LOGIN)
                    .commit();
        } else {
            loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_LOGIN);
        }

        // Only on first creation, so a recreated activity does not log in again. It fires only if
        // both username and password are present.
        boolean autoLogin = intent.getBooleanExtra(EXTRA_AUTOLOGIN, false);
        if (savedInstanceState == null && autoLogin && username != null && password != null) {
            onLoginClick(username, password);
        }
    }

    /**
     * Starts ConnectingActivity to verify the log in credentials and log in. This intent's extras go
     * along (ConnectingActivity forwards them), with the given credentials winning over theirs.
     * @param username the username to check
     * @param password the password to check
     */
    public void onLoginClick(String username, String password) {
        // The outcome comes back in onActivityResult, which acts on the result code alone.
        startActivityForResult(
                new Intent(this, ConnectingActivity.class).putExtras(getIntent())
                        .putExtras(ConnectingActivity.createIntent(this, username, password)),
                REQUEST_CODE_LOGIN);

        TransitionHelper.applyNextTransition(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        TransitionHelper.onBackPressed(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On success RESULT_OK is handed to this activity's caller and the login screen closes.
        // Result codes other than RESULT_OK and 1 leave the form as it is.
        if(resultCode == Activity.RESULT_OK) {
            setResult(resultCode);
            finish();
        } else if(resultCode == 1) {
            //login failed
            loginFragment.setUsernameError(R.string.login_failed_check_username);
            loginFragment.setPasswordError(R.string.login_failed_check_password);
            // Both fields are marked because the result does not say which credential was wrong.
            // Focus goes back to the username.
            loginFragment.focusUsernameView();
        }
    }
}
