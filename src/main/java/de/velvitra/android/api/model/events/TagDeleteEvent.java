/*
 * Event naming only the UUID of a tag, besides inherited fields.
 */
package de.velvitra.android.api.model.events;

import java.util.UUID;

public class TagDeleteEvent extends Event {
    public UUID tag;
}
