/*
 * Shared fields of the comment events: comment id, owner and a nested summary of the commented
 * object.
 */
package de.velvitra.android.api.model.events;

import java.util.UUID;

public abstract class CommentEvent extends Event {

    public Obj object;
    public UUID comment;
    public UUID owner;

    public static class Obj {
        public UUID owner;
        public String type;
        public String description;
        public UUID object;
    }
}
