/*
 * Loads a list in pages of CHUNK_SIZE instead of one request. Subclasses call super.requestChunk()
 * to create chunkCallback, send their request with results routed through it, and merge each page
 * in onSuccess. A non-null chunkCallback marks a request in flight, and cancelRequest drops it so
 * a filter change can restart loading.
 */
package de.velvitra.android.session.model;

import android.util.Log;

import de.velvitra.android.session.Session;
import de.velvitra.android.util.Callback;
import de.velvitra.android.util.CancellableCallback;
import de.velvitra.android.util.ExponentialBackoff;

import rx.Observable;

public abstract class ChunkedListModel<T, U> extends BaseModel<T> implements Callback<U> {
    protected boolean complete = false;
    protected CancellableCallback<U> chunkCallback = null;
    protected ExponentialBackoff chunkBackoff = new ExponentialBackoff(() -> {
        // A retry after a failed chunk fires only if no other chunk request has started since.
        if(!hasRunningRequest()) requestChunk();
    });
    private static final String TAG = ChunkedListModel.class.getName();
    public static final int CHUNK_SIZE = 10;

    public ChunkedListModel(Session session) {
        super(session);
    }

    public boolean isComplete() {
        return complete;
    }

    @Override
    public void update() {
        if(hasRunningRequest()) return;
        complete = false;
        clearData();
        if(!hasRunningRequest()) requestChunk();
    }

    public boolean hasRunningRequest() {
        return chunkCallback != null;
    }

    public void requestChunk() {
        Log.d(TAG, "Requesting chunk");
        chunkCallback = new CancellableCallback<>(this);
    }

    public abstract void clearData();

    public void cancelRequest() {
        Log.d(TAG, "Cancelling chunk request");
        chunkBackoff.cancel();
        if(hasRunningRequest()) {
            chunkCallback.cancel();
            chunkCallback = null;
        }
    }

    @Override
    protected Observable<T> startRequest() {
        return Observable.never();
    }

    @Override
    public void onSuccess(U data) {
        // Cleared before the backoff call so hasRunningRequest is already false when subclasses
        // merge the page or a retry runs.
        chunkCallback = null;
        chunkBackoff.success();
    }

    @Override
    public void onError(Throwable t) {
        chunkCallback = null;
        chunkBackoff.error();
    }
}
