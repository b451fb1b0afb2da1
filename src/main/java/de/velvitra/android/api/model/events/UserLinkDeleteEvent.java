/*
 * Event that carries only a user UUID beyond the inherited fields.
 */
package de.velvitra.android.api.model.events;

import java.util.UUID;

public class UserLinkDeleteEvent extends Event {
    public UUID user;
}
