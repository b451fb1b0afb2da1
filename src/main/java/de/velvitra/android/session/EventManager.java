/*
 * Polls the server's event feed in a loop. getEvents asks for events from nextEvent, passes them
 * to the listener in order, advances nextEvent to response.next and reschedules immediately.
 * Failures trigger an exponentially growing retry delay. running keeps requests from overlapping,
 * scheduled keeps at most one Handler callback pending, and enabled stops the loop at its next
 * step.
 */
package de.velvitra.android.session;

import android.os.Handler;
import android.util.Log;

import com.google.gson.JsonObject;

import de.velvitra.android.api.ApiService;
import de.velvitra.android.api.EventConverter;
import de.velvitra.android.api.model.events.Event;
import de.velvitra.android.util.ExponentialBackoff;

import java.util.List;

public class EventManager {
    private static final String TAG = EventManager.class.getName();

    private ExponentialBackoff backoff = new ExponentialBackoff();
    private final ApiService service;
    private final EventConverter converter = new EventConverter();

    private boolean running = false;
    private boolean enabled = false;
    private boolean scheduled = false;
    private Listener listener;

    /**
     * The id the next batch must start with; it starts at 0 unless setNextEvent is called first.
     */
    private int nextEvent = 0;

    public interface Listener {
        void onEvent(EventManager manager, Event rawEvent);
        void onEventsOutOfSync(EventManager manager);
        void onError(EventManager manager, Throwable error);
    }

    public EventManager(ApiService service) {
        this.service = service;
    }

    public EventManager(ServiceManager serviceManager) {
        this(serviceManager.getService());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void enable() {
        setEnabled(true);
    }

    public void disable() {
        setEnabled(false);
    }

    /**
     * Enabling starts a request at once unless one is already in flight. Disabling does not cancel
     * a running request; it only stops further scheduling.
     */
    public void setEnabled(boolean enabled) {
        Log.d(TAG, "Event manager " + (enabled ? "enabled" : "disabled"));
        this.enabled = enabled;
        if (enabled && !running)
            getEvents();
    }

    public boolean hasListener() {
        return listener != null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        setListener(null);
    }

    public void setNextEvent(int nextEvent) {
        this.nextEvent = nextEvent;
    }

    private void getEvents() {
        if (running)
            return;
        running = true;

        service.getEvents(nextEvent).subscribe(response -> {
            running = false;
            backoff.success();

            List<JsonObject> events = response.events;
            if (!events.isEmpty()) {
                // When the first id differs from the expected one, events were missed: the
                // listener is told and the batch is skipped. nextEvent still advances, so polling
                // resumes from the server's position.
                if (events.get(0).get("id").getAsInt() != nextEvent) {
                    Log.d(TAG, "Event system out of sync");
                    if (listener != null)
                        listener.onEventsOutOfSync(this);
                } else {
                    for (JsonObject rawEvent: events) {
                        Event event = converter.convert(rawEvent);
                        if (listener != null)
                            listener.onEvent(this, event);
                    }
                }
                // An empty batch leaves nextEvent as it is, so the same position is asked for
                // again.
                setNextEvent(response.next);
            }

            // Polls again straight after a success; reschedule itself does nothing once disabled.
            reschedule();
        }, error -> {
            running = false;
            backoff.error();
            Log.e(TAG, "onError() ", error);

            if (listener != null)
                listener.onError(this, error);

            // The delay comes from the backoff in seconds and grows with each error in a row,
            // until a success resets it.
            if (enabled) {
                int delay = backoff.getDelay();
                Log.d(TAG, "Event system request failed, retrying in " + delay + " seconds");
                reschedule(delay);
            }
        });
    }

    public void reschedule() {
        reschedule(0);
    }

    /**
     * The delay is in seconds, so 8 becomes 8000 ms. new Handler() binds to the calling thread's
     * Looper, so this must run on a thread that has one.
     */
    public void reschedule(int delay) {
        if (!scheduled && enabled) {
            scheduled = true;
            new Handler().postDelayed(() -> {
                // The flag is cleared before polling so that the success path can schedule the
                // next round.
                scheduled = false;
                if (enabled)
                    getEvents();
            }, delay * 1000);
        }
    }
}
