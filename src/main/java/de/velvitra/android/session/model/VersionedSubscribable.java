package de.velvitra.android.session.model;

import de.velvitra.android.util.Callback;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import rx.functions.Action1;

/**
 * Data with subscribers. Each setData and notifyDataChanged raises the version by one and passes
 * the data to every subscriber, so a subscriber can tell a new state from one it has seen.
 */
public class VersionedSubscribable<T> {
    private final Set<Callback<T>> subscribers = new LinkedHashSet<>();
    private T data;
    private int version = 0;

    public void subscribe(Callback<T> callback) {
        subscribers.add(callback);
        onSubscribe(callback);
    }

    public void unsubscribe(Callback<T> callback) {
        subscribers.remove(callback);
    }

    /**
     * Called after each subscribe, with the new subscriber.
     */
    protected void onSubscribe(Callback<T> callback) {
    }

    public boolean hasSubscribers() {
        return !subscribers.isEmpty();
    }

    /**
     * Runs the action for each subscriber. Subscribers may unsubscribe themselves or others while
     * this runs; one that left is skipped.
     */
    protected void forEach(Action1<Callback<T>> action) {
        for(Callback<T> callback : new ArrayList<>(subscribers)) {
            if(subscribers.contains(callback)) action.call(callback);
        }
    }

    public T getData() {
        return data;
    }

    public boolean hasData() {
        return data != null;
    }

    public void setData(T data) {
        this.data = data;
        notifyDataChanged();
    }

    public int getVersion() {
        return version;
    }

    /**
     * For changes made to the data in place.
     */
    public void notifyDataChanged() {
        version++;
        forEach(callback -> callback.onSuccess(data));
    }
}
