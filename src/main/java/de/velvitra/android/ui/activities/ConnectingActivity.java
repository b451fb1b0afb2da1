package de.velvitra.android.ui.activities;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import de.velvitra.android.R;
import de.velvitra.android.accounts.AccountsFacade;
import de.velvitra.android.api.model.User;
import de.velvitra.android.session.Session;
import de.velvitra.android.session.SessionManager;
import de.velvitra.android.ui.misc.TransitionHelper;

/**
 * Activity that shows progress while a session starts with the given credentials.
 * On success the account is kept and the fax list opens, on failure result 1 goes back.
 */
public class ConnectingActivity extends AppCompatActivity implements Session.Listener {
    private static final String TAG = ConnectingActivity.class.getName();

    //result code when the session could not be started, LoginActivity then marks both fields
    public static final int RESULT_FAILED = Activity.RESULT_FIRST_USER;

    //the username to log in with
    public static final String EXTRA_USERNAME = "username";

    //the password to log in with
    public static final String EXTRA_PASSWORD = "password";

    private String username;
    private String password;
    private Session session;

    /**
     * Creates an intent to open this activity.
     *
     * @param context  the context to use
     * @param username the username to log in with
     * @param password the password to log in with
     * @return the created intent
     */
    public static Intent createIntent(Context context, String username, String password) {
        Intent intent = new Intent(context, ConnectingActivity.class);
        intent.putExtra(EXTRA_USERNAME, username);
        intent.putExtra(EXTRA_PASSWORD, password);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connecting);

        Intent intent = getIntent();
        username = intent.getStringExtra(EXTRA_USERNAME);
        password = intent.getStringExtra(EXTRA_PASSWORD);

        // A recreated activity keeps the session it started before, if the process still has it.
        if (savedInstanceState == null || !SessionManager.hasSession()) {
            session = SessionManager.newSession(this, getString(R.string.server), username, password);
            session.start();
        } else {
            session = SessionManager.getSession();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        session.onResume(this);

        // A state reached while paused was not delivered, so it is handled here.
        onSessionStateChange(session.getState());
    }

    @Override
    protected void onPause() {
        super.onPause();
        session.onPause();
    }

    @Override
    public void onSessionStateChange(Session.State state) {
        // The same final state may arrive twice (replayed in onResume and posted by the session).
        if (isFinishing()) return;

        if (state == Session.State.AUTHENTICATED) {
            Log.d(TAG, "Session authenticated, launching FaxListActivity");
            keepAccount();

            Intent intent = new Intent(this, FaxListActivity.class);
            //CLEAR_TASK: remove all activities
            //NEW_TASK: start as a new task
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Extras are passed on as StartupActivity does, the password stays here.
            Bundle extras = getIntent().getExtras();
            extras.remove(EXTRA_PASSWORD);
            intent.putExtras(extras);
            startActivity(intent);

            setResult(Activity.RESULT_OK);
            finish();
            TransitionHelper.applyNextTransition(this);
        } else if (state == Session.State.ERRORED) {
            Log.d(TAG, "Session failed to start");
            setResult(RESULT_FAILED);
            finish();
            TransitionHelper.applyBackTransition(this);
        }
    }

    /**
     * Stores the account with its password and the user's uuid, and makes it the active account.
     */
    private void keepAccount() {
        AccountsFacade accounts = new AccountsFacade(this);
        Account account = accounts.getAccount(username);
        if (account == null) {
            account = accounts.addAccount(username, password);
        } else {
            accounts.setPassword(account, password);
        }

        User user = session.getModels().getUser().getData();
        // addAccount gives null when the account manager refuses the account.
        if (account != null) {
            accounts.setUUID(account, user.uuid);
        }
        accounts.setActiveAccount(username);
    }
}
