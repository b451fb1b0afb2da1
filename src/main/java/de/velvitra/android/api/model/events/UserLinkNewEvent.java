/*
 * Event with a single user UUID field, like UserLinkDeleteEvent.
 */
package de.velvitra.android.api.model.events;

import java.util.UUID;

public class UserLinkNewEvent extends Event {
    public UUID user;
}
