/*
 * Event for a changed object, with object, owner and user ids plus type.
 */
package de.velvitra.android.api.model.events;

import java.util.UUID;

public class ObjectModifyEvent extends Event {
    public UUID object;
    public UUID owner;
    public UUID user;
    public String type;
    public String description;
}
