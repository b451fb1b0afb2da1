/*
 * Base class the event types here extend: id, event name and time.
 */
package de.velvitra.android.api.model.events;

public class Event {
    public int id;
    public String event;
    public long time;
}
