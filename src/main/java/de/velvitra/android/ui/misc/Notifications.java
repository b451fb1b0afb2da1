package de.velvitra.android.ui.misc;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids for posted notifications, so that no notification replaces another.
 */
public class Notifications {
    private static final AtomicInteger lastId = new AtomicInteger();

    private Notifications() {
    }

    public static int newId() {
        return lastId.incrementAndGet();
    }
}
