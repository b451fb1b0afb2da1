/*
 * Response that wraps a single User object besides status and message.
 */
package de.velvitra.android.api.model.responses;

import de.velvitra.android.api.model.User;

public class UserResponse extends Response {
    public User user;
}
