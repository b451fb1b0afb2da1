package de.velvitra.android.session;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.velvitra.android.fcm.NotificationService;

/**
 * The app's push service: messages become notifications, and a new device token is kept and, with
 * an authenticated session, registered with the API server at once.
 */
public class FirebaseHandler extends FirebaseMessagingService {
    private static final String TAG = FirebaseHandler.class.getName();
    // Session.start writes a fetched token to the same place.
    private static final String PREFS_NAME = "devtok";
    private static final String PREF_TOKEN = "fb";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        new NotificationService(this).handleMessage(message);
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "new firebase token: " + token);
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREF_TOKEN, token)
                .apply();
        if(SessionManager.hasAuthenticatedSession()) {
            SessionManager.getAuthenticatedSession().checkAndUpdateVelvitraToken(token);
        }
    }

    /**
     * The saved token, or "" when there is none.
     */
    public static String getSavedToken(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_TOKEN, "");
    }
}
