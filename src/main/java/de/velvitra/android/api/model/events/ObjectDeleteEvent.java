/*
 * Object deletion event with ids and text; purge stays false if absent.
 */
package de.velvitra.android.api.model.events;

import java.util.UUID;

public class ObjectDeleteEvent extends Event {
    public UUID object;
    public UUID user;
    public UUID owner;
    public String type;
    public String description;
    public boolean purge;
}
