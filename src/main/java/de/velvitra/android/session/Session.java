/*
 * Holds one user's connection and wires its parts together: a ServiceManager for HTTP, the Models
 * cache, an EventManager whose events go to an EventHandler, and a DownloadManager. start() must
 * be called to log in; it moves state from UNINITIALIZED to INITIALIZING and then to AUTHENTICATED
 * or ERRORED. A successful login also registers the device's Firebase token with the server on a
 * background thread. The UI attaches in onResume and detaches in onPause, and state changes reach
 * the attached Listener through a posted Handler message.
 */
package de.velvitra.android.session;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import de.velvitra.android.R;
import de.velvitra.android.api.ApiService;
import de.velvitra.android.api.model.Credentials;
import de.velvitra.android.api.model.User;
import de.velvitra.android.api.model.requests.ModifyPushConfigRequest;
import de.velvitra.android.api.model.responses.PushConfigResponse;
import de.velvitra.android.api.model.responses.Response;
import de.velvitra.android.session.model.Models;
import de.velvitra.android.session.model.UserModel;
import de.velvitra.android.util.Callback;

public class Session {
    static final String TAG = Session.class.getName();
    Context context;
    private String username;
    private String password;
    private ServiceManager serviceManager;
    private Models models;
    private DownloadManager downloadManager;
    private EventManager eventManager;
    private Listener listener;

    public enum State { UNINITIALIZED, INITIALIZING, AUTHENTICATED, CLOSED, ERRORED }
    private State state;

    public interface Listener {
        void onSessionStateChange(State state);
    }

    Session(Context context, String server, String username, String password) {
        // Keeps the application context rather than the caller's, since SessionManager holds the
        // session in a static field and it outlives activities.
        this.context = context.getApplicationContext();
        this.username = username;
        this.password = password;

        serviceManager = new ServiceManager(server);
        models = new Models(this);

        eventManager = new EventManager(serviceManager);
        // Events from the manager go to this handler, which is given both the session and the
        // model registry.
        EventHandler eventHandler = new EventHandler();
        eventHandler.setSession(this);
        eventHandler.setModels(models);
        eventManager.setListener(eventHandler);

        downloadManager = new DownloadManager(serviceManager.getDownloadService());

        state = State.UNINITIALIZED;
        Log.d(TAG, "New session created " + getCredentialsSuffix());
    }

    public ApiService getService() {
        return serviceManager.getService();
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    public Models getModels() {
        return models;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public State getState() {
        return state;
    }

    public boolean isAuthenticated() {
        return getState() == State.AUTHENTICATED;
    }

    public String getUsername() {
        return username;
    }

    public void start() {
        setState(State.INITIALIZING);
        Credentials credentials = new Credentials(username, password);
        getService().authSession(credentials, serviceManager).subscribe(sessionInfo -> {
            // The login reply can name a different server; updating it here sends all later API
            // and download requests there.
            serviceManager.setServer(sessionInfo.server);
            serviceManager.setSessionId(sessionInfo.sessionId);
            serviceManager.setDownloadId(sessionInfo.downloadId);
            eventManager.setNextEvent(sessionInfo.nextEvent);
            Log.d(TAG, "Session started " + getSessionIdSuffix());

            // Login alone is not enough: the state only becomes AUTHENTICATED after the user
            // record loads and its partner matches R.string.partner, so a valid login for another
            // partner ends in ERRORED.
            UserModel userModel = models.getUser();
            userModel.subscribe(new Callback<User>() {
                @Override
                public void onSuccess(User value) {
                    if(context.getText(R.string.partner).equals(value.partner)) {
                        Log.d(TAG, "Session initialization successful");
                        setState(State.AUTHENTICATED);

                        //send firebase token to velvitra
                        String token = FirebaseHandler.getSavedToken(context);
                        // An empty saved token means none is stored yet, so a new one is requested
                        // from Firebase before registration.
                        if(token.equals("")) {
                            Log.d(TAG, "no firebase token saved. requesting new one");

                            // This listener runs later, after AUTHENTICATED was already set, so a
                            // token failure here is only logged and never changes the session
                            // state.
                            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
                                if (!task.isSuccessful()) {
                                    Log.e(TAG, task.getException().getMessage(), task.getException());
                                    return;
                                }
                                String newToken = task.getResult().getToken();
                                // Stored in private SharedPreferences before it is sent to the
                                // server.
                                context.getSharedPreferences("devtok", Context.MODE_PRIVATE).edit()
                                        .putString("fb", newToken)
                                        .apply();
                                Log.d(TAG, "new firebase token: " + newToken);
                                checkAndUpdateVelvitraToken(newToken);
                            });
                        } else {
                            Log.d(TAG, "found firebase token: " + token);
                            checkAndUpdateVelvitraToken(token);
                        }

                        // Removes this callback after the first matching user, so later model
                        // updates do not repeat the state change and token registration.
                        userModel.unsubscribe(this);
                    } else {
                        // Routing the mismatch through onError gives it the same ERRORED outcome
                        // as a failed load.
                        onError(new Exception("The user is assigned to a different partner: " + value.partner));
                    }
                }

                @Override
                public void onError(Throwable t) {
                    Log.w(TAG, "Session initialization failed", t);
                    setState(State.ERRORED);
                }
            });
        }, error -> {
            Log.w(TAG, "Session initialization failed", error);
            setState(State.ERRORED);
        });
    }

    /**
     * Runs on its own thread because each call uses toBlocking().single(), which waits for the
     * reply. It reads the push configuration first and sends an add request only when the token is
     * not listed: with deviceTokens [a, b], token b sends nothing and token c sends one add. Any
     * exception is caught and printed, so the session state is never affected.
     */
    final void checkAndUpdateVelvitraToken(String token) {
        //send FB token to velvitra
        new Thread(() -> {
            try {
                ApiService.Api api = getService()
                        .getApi();

                //check if token is registered..
                Log.d(TAG, "Checking for firebase token");
                PushConfigResponse pushConfig = api.getPushConfig().toBlocking().single();
                // A failed status is only logged; the check below still runs, and a missing fcm
                // block leads to an add request.
                if(pushConfig.checkStatus()) {
                    if(pushConfig.fcm != null)
                        Log.d(TAG, "velvitra API replied with firebase tokens " + pushConfig.fcm.deviceTokens);
                } else {
                    Log.w(TAG, "Checking for firebase token failed (status: " + pushConfig.status + ")");
                }

                if (pushConfig.fcm != null && pushConfig.fcm.deviceTokens.contains(token)) { //no need to add token..
                    Log.d(TAG, "firebase registration found on velvitra API, no further actions required");
                } else {
                    //else add device token..
                    ModifyPushConfigRequest request = new ModifyPushConfigRequest("add", token);

                    Response response = api
                            .changePushConfig(request).toBlocking().single();

                    if(response.checkStatus()) {
                        Log.d(TAG, "Sending new firebase token to velvitra API successful");
                    } else {
                        Log.w(TAG, "Sending new firebase token to velvitra API failed (status: " + response.status + ")");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }).start();
    }

    public void close() {
        // Clearing the listener first stops further events from reaching EventHandler once the
        // session ends.
        eventManager.clearListener();
        // Deletion is fired and not awaited; the state becomes CLOSED right away whether or not
        // the server call succeeds.
        getService().deleteSession().subscribe(response -> {
            Log.d(TAG, "Session deleted" + getSessionIdSuffix());
        }, error -> {
            Log.d(TAG, "Deleting session failed " + getSessionIdSuffix());
        });
        setState(State.CLOSED);
        Log.d(TAG, "Session closed" + getSessionIdSuffix());
    }

    /**
     * Called from BaseModel.handleError when a request reports a session error.
     */
    public void error() {
        eventManager.clearListener();
        setState(State.ERRORED);
        Log.d(TAG, "Session errored" + getSessionIdSuffix());
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the caller needs one. The state field
     * changes at once, but the listener is read when the message runs, so a listener removed by
     * onPause in between is not notified.
     */
    final void setState(State state) {
        this.state = state;
        new Handler().post(() -> {
            if(listener != null) listener.onSessionStateChange(state);
        });
    }

    /**
     * listener must be non-null, since its class name is logged; events are enabled only when
     * already authenticated, so resuming during INITIALIZING leaves them off.
     */
    public void onResume(Listener listener) {
        this.listener = listener;
        Log.d(TAG, "Session attached to " + this.listener.getClass().getSimpleName());

        if(isAuthenticated()) eventManager.enable();
    }

    public void onPause() {
        if(eventManager.isEnabled()) eventManager.disable();

        String listenerClass = listener == null ? null : listener.getClass().getSimpleName();
        Log.d(TAG, "Session detached from " + listenerClass);
        listener = null;
    }

    private String getCredentialsSuffix() {
        return "";
    }

    private String getSessionIdSuffix() {
        return "";
    }
}
