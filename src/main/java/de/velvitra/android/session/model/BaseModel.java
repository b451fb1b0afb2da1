/*
 * Caches one value fetched from the server and delivers it to subscribers, fetching lazily.
 * Subclasses supply startRequest(); update() runs it one request at a time and stores the result
 * through setData. On failure it either ends the session or reports to the backoff, whose action
 * calls invalidate().
 */
package de.velvitra.android.session.model;

import android.util.Log;

import de.velvitra.android.api.ApiError;
import de.velvitra.android.session.Session;
import de.velvitra.android.util.Callback;
import de.velvitra.android.util.ExponentialBackoff;

import rx.Observable;

public abstract class BaseModel<T> extends VersionedSubscribable<T> {
    private static final String TAG = BaseModel.class.getName();
    protected final Session session;
    protected boolean dirty = true;
    protected boolean updating = false;
    protected ExponentialBackoff backoff = new ExponentialBackoff(() -> {
        Log.d(TAG, "Updating after exponential backoff");
        invalidate();
    });

    public BaseModel(Session session) {
        this.session = session;
    }

    protected abstract Observable<? extends T> startRequest();

    @Override
    protected void onSubscribe(Callback<T> callback) {
        super.onSubscribe(callback);
        if(dirty) update();
        else callback.onSuccess(getData());
    }

    /**
     * With no subscribers only the flag is set, and the fetch waits for the next subscribe.
     */
    public void invalidate() {
        dirty = true;
        if(hasSubscribers()) update();
    }

    public void update() {
        // Ignores calls while a request is in flight, so several invalidations in a row produce
        // one request.
        if(updating) return;
        updating = true;
        startRequest().subscribe(data -> {
            Log.d(TAG, "Update successful");
            updating = false;
            backoff.success();
            setData(data);
        }, error -> {
            Log.d(TAG, "Update failed ", error);
            updating = false;
            handleError(error);
            forEach(callback -> callback.onError(error));
        });
    }

    public void handleError(Throwable error) {
        // Session errors end the whole session instead of retrying; other failures go to the
        // backoff.
        if(error instanceof ApiError && ((ApiError) error).isSessionError()) session.error();
        else backoff.error();
    }

    public boolean isDirty() { return dirty; }
    public boolean isUpdating() { return updating; }
    public Session getSession() { return session; }

    /**
     * Clearing dirty here means any setData, including a subclass reset to an empty map, counts as
     * fresh data.
     */
    @Override public void setData(T data) { dirty = false; super.setData(data); }
}
