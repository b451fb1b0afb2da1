/*
 * Wraps a success and an error action as a model callback between start() and cancel(), passing
 * data to success only when the model's version has changed since the last delivery.
 */
package de.velvitra.android.session.model;

import de.velvitra.android.util.Callback;

import rx.functions.Action1;

public class ModelSubscription<T> {
    private final BaseModel<T> model;
    private final Callback<T> wrappedCallback;
    private int version = 0;

    public ModelSubscription(BaseModel<T> model, Action1<T> success, Action1<Throwable> error) {
        this.model = model;
        this.wrappedCallback = new Callback<T>() {
            @Override
            public void onSuccess(T data) {
                // A repeat delivery of the same version, such as cached data on subscribe followed
                // by a notification, reaches success once; a model still at version 0 never
                // reaches it.
                if(updateVersion() && success != null) success.call(data);
            }

            @Override
            public void onError(Throwable t) {
                // Recording the version on error means a later success at that same version is
                // dropped.
                updateVersion();
                if(error != null) error.call(t);
            }
        };
    }

    public ModelSubscription(BaseModel<T> model, Action1<T> success) {
        this(model, success, null);
    }

    public void start() {
        model.subscribe(wrappedCallback);
    }

    public void cancel() {
        model.unsubscribe(wrappedCallback);
    }

    private boolean updateVersion() {
        if(version == model.getVersion()) return false;
        version = model.getVersion();
        return true;
    }

    public void invalidate() {
        model.invalidate();
    }

    public BaseModel<T> getModel() {
        return model;
    }
}
