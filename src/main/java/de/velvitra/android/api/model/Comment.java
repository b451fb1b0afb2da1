/*
 * Gson model of a comment: owner UUID, timestamp and text.
 */
package de.velvitra.android.api.model;

import java.util.UUID;

public class Comment {
    public UUID owner;
    public long time;
    public String text;
}
