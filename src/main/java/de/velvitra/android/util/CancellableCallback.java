package de.velvitra.android.util;

/**
 * Forwards to the wrapped callback until cancel() is called; afterwards every outcome is dropped.
 */
public class CancellableCallback<T> implements Callback<T> {
    private final Callback<T> callback;
    private boolean cancelled = false;

    public CancellableCallback(Callback<T> callback) {
        this.callback = callback;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void onSuccess(T value) {
        if(!cancelled) callback.onSuccess(value);
    }

    @Override
    public void onError(Throwable t) {
        if(!cancelled) callback.onError(t);
    }
}
