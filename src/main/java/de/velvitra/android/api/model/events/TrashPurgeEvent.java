/*
 * Event that adds no fields, keeping only the inherited id, event and time.
 */
package de.velvitra.android.api.model.events;

public class TrashPurgeEvent extends Event {
}
