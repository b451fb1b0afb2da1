/*
 * Keeps at most one Session in a static field shared by the whole app; newSession replaces any
 * previous one without closing it, and the getters return null until it is first called.
 */
package de.velvitra.android.session;

import android.content.Context;

public class SessionManager {
    private static Session session;

    public static boolean hasSession() {
        return session != null;
    }

    public static boolean hasAuthenticatedSession() {
        return hasSession() && session.isAuthenticated();
    }

    public static Session getSession() {
        return session;
    }

    public static Session getAuthenticatedSession() {
        return session;
    }

    public static Session newSession(Context context, String server, String username, String password) {
        session = new Session(context, server, username, password);
        return session;
    }
}
