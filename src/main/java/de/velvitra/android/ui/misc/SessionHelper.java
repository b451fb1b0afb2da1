package de.velvitra.android.ui.misc;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import de.velvitra.android.session.SessionManager;
import de.velvitra.android.ui.activities.StartupActivity;

/**
 * Screens that need a session check here whether they have one.
 */
public class SessionHelper {
    private static final String TAG = SessionHelper.class.getName();

    private SessionHelper() {
    }

    /**
     * True when there is no authenticated session.
     */
    public static boolean needsRestart() {
        return !SessionManager.hasAuthenticatedSession();
    }

    /**
     * Like needsRestart(), and when true, starts the app anew through StartupActivity in a new task
     * and finishes the activity.
     */
    public static boolean needsRestart(Activity activity) {
        if(!needsRestart()) return false;

        Log.d(TAG, "No authenticated session, restarting from " + activity.getClass().getSimpleName());
        Intent intent = new Intent(activity, StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
        return true;
    }
}
