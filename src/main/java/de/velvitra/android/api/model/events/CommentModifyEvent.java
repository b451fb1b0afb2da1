/*
 * Comment event that also carries the comment's text as a string.
 */
package de.velvitra.android.api.model.events;

public class CommentModifyEvent extends CommentEvent {

    public String text;
}
