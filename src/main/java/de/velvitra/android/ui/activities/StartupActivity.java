package de.velvitra.android.ui.activities;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import de.velvitra.android.R;
import de.velvitra.android.accounts.AccountsFacade;
import de.velvitra.android.session.SessionManager;

import java.util.UUID;

/**
 * Activity that performs the launching of the app.
 */
public class StartupActivity extends Activity {
    //Extra for the account UUID (Serializable)
    //Extras are forwarded to FaxListActivity when it is launched
    public static final String EXTRA_ACCOUNT_UUID = "accountUUID";

    private static final String TAG = StartupActivity.class.getName();

    private Bundle extras;
    private AccountsFacade accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Launching velvitra app");
        super.onCreate(savedInstanceState);

        // An empty bundle replaces missing extras, so later lookups and putExtras never see null.
        extras = getIntent().getExtras();
        if(extras == null) {
            extras = new Bundle();
        }

        accounts = new AccountsFacade(this);

        // This activity only routes. It starts the chosen screen and finishes at once, so it does
        // not stay in the task.
        startActivity(getStartupIntent());

        finish();
    }

    private Intent getStartupIntent() {
        // A requested account takes precedence over any session or active account. If it cannot be
        // used, routing falls through to the plain login screen.
        if(extras.containsKey(EXTRA_ACCOUNT_UUID)) {
            Intent intent = getIntentForRequestedAccount();
            if(intent != null) {
                return intent;
            }
        } else {
            //check if an authenticated session exists (from a previous activity)
            if(SessionManager.hasAuthenticatedSession()) {
                Log.d(TAG, "Session found, launching FaxListActivity");
                return getMainActivityIntent();
            } else {
                //get the active account
                Account activeAccount = accounts.getActiveAccount();
                //if there is one
                if(activeAccount != null) {
                    Log.d(TAG, "Active account found, launching ConnectingActivity");
                    return getConnectingIntent(activeAccount);
                }
            }
        }

        //else start the login activity
        Log.d(TAG, "No accounts found, launching LoginActivity");
        return LoginActivity.createIntent(this);
    }


    /**
     * All incoming extras, including the account UUID, are forwarded to FaxListActivity.
     */
    private Intent getMainActivityIntent() {
        Intent intent = new Intent(this, FaxListActivity.class);
        //CLEAR_TASK: remove all activities
        //NEW_TASK: start as a new task
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Goes through LoginActivity with auto-login on. If the password is null, LoginActivity skips
     * auto-login and shows the form. The incoming extras go along, to be forwarded after the login;
     * the account's name and password win over any in them.
     */
    private Intent getConnectingIntent(Account account) {
        String password = accounts.getPassword(account);
        return new Intent(this, LoginActivity.class).putExtras(extras).putExtras(LoginActivity.createIntent(
                this,
                account.name,
                password,
                true
        ));
    }

    private Intent getIntentForRequestedAccount() {
        UUID accountUUID = (UUID) extras.getSerializable(EXTRA_ACCOUNT_UUID);
        Account account = accounts.getAccount(accountUUID);

        // An unknown UUID shows a toast and returns null, so the caller falls back to the login
        // screen.
        if (account == null) {
            Toast.makeText(this, R.string.account_not_found, Toast.LENGTH_SHORT).show();
        } else {
            // The existing session is reused only if its username equals the requested account's
            // name. Otherwise a new login starts for that account.
            if (SessionManager.hasAuthenticatedSession()
                    && SessionManager.getAuthenticatedSession().getUsername().equals(account.name)
            ) {
                Log.d(TAG, "Session for account found, launching FaxListActivity");
                return getMainActivityIntent();
            } else {
                Log.d(TAG, "Requested account found, launching ConnectingActivity");
                return getConnectingIntent(account);
            }
        }

        return null;
    }
}
