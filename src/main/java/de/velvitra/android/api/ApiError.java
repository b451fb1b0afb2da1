/*
 * Runtime error that carries the server's status string as its message; a fixed set of statuses
 * marks session problems.
 */
package de.velvitra.android.api;

import java.util.HashSet;
import java.util.Set;

public class ApiError extends RuntimeException {

    public static final Set<String> SESSION_ERRORS = new HashSet<>();
    static {
        SESSION_ERRORS.add("no-session");
        SESSION_ERRORS.add("no-auth");
        SESSION_ERRORS.add("wrong-session");
        SESSION_ERRORS.add("wrong-origin");
    }

    private final String status;

    public ApiError(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * A null status is never a session error, because the set holds no null.
     */
    public boolean isSessionError() {
        return SESSION_ERRORS.contains(getStatus());
    }

    @Override
    public String getLocalizedMessage() {
        return getStatus();
    }
}
