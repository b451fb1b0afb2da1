package de.velvitra.android.session.model;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * A screen's model subscriptions, started, cancelled and invalidated together.
 */
public class Subscriptions {
    private final List<ModelSubscription<?>> subscriptions = new ArrayList<>();

    public <T> void add(BaseModel<T> model, Action1<T> success) {
        subscriptions.add(new ModelSubscription<>(model, success));
    }

    public void start() {
        for(ModelSubscription<?> subscription : subscriptions) subscription.start();
    }

    public void cancel() {
        for(ModelSubscription<?> subscription : subscriptions) subscription.cancel();
    }

    /**
     * Marks each model stale; a model with subscribers refetches at once.
     */
    public void invalidate() {
        for(ModelSubscription<?> subscription : subscriptions) subscription.invalidate();
    }
}
