/*
 * Comment event with no fields beyond those inherited from CommentEvent.
 */
package de.velvitra.android.api.model.events;

public class CommentDeleteEvent extends CommentEvent {
}
