/*
 * Comment event carrying a text field in addition to inherited ones.
 */
package de.velvitra.android.api.model.events;

public class CommentNewEvent extends CommentEvent {

    public String text;
}
