package de.velvitra.android.ui.activities.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.velvitra.android.R;
import de.velvitra.android.session.Session;
import de.velvitra.android.session.SessionManager;
import de.velvitra.android.ui.activities.StartupActivity;
import de.velvitra.android.ui.misc.SessionHelper;
import de.velvitra.android.ui.misc.TransitionHelper;

/**
 * Activity base that makes sure a session has started.
 * If the session has an error, this activity restarts the app.
 */
public abstract class SessionActivity extends AppCompatActivity implements Session.Listener {
    private static final String TAG = SessionActivity.class.getName();

    protected Session session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When a restart is needed the method returns early and session stays unassigned.
        if(SessionHelper.needsRestart(this)) return;

        session = SessionManager.getAuthenticatedSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This activity is handed to the session while resumed. onPause makes the matching call.
        session.onResume(this);

        //invoke handling of unsuccessful session state
        if(!session.isAuthenticated()) {
            // A state change that happened while paused would be missed, so a non-authenticated
            // state is replayed here once.
            onSessionStateChange(session.getState());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        session.onPause();
    }

    @Override
    public void onSessionStateChange(Session.State state) {
        Log.d(TAG, "Session state changed to " + state);

        //if the session crashed, restart the app
        if (state == Session.State.ERRORED) {
            Log.d(TAG, "Session had an error, restarting the app");
            Toast.makeText(this, R.string.session_closed_toast, Toast.LENGTH_LONG)
                    .show();
            // Restarting through StartupActivity in a fresh task removes every other activity, so
            // none keeps the errored session.
            Intent intent = new Intent(this, StartupActivity.class);
            //CLEAR_TASK: remove all other activities
            //NEW_TASK: start as a new task
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            finish();

            TransitionHelper.applyBackTransition(this);
        } else if (state != Session.State.CLOSED) {
            Log.w(TAG, "Unexpected session state change to " + state);
        }
    }
}
