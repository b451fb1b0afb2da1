/*
 * Unshare event for an object, with the user, owner, type and description.
 */
package de.velvitra.android.api.model.events;

import java.util.UUID;

public class ObjectUnshareEvent extends Event {
    public String type;
    public UUID object;
    public UUID user;
    public UUID owner;
    public String description;
}
