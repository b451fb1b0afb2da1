package de.velvitra.android.util;

/**
 * Receives the outcome of an asynchronous operation: a value or an error.
 */
public interface Callback<T> {
    void onSuccess(T value);

    void onError(Throwable t);
}
