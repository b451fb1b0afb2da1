/*
 * Event for a new object; Gson reads the JSON key tag into the tags list of UUIDs.
 */
package de.velvitra.android.api.model.events;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.UUID;

public class ObjectNewEvent extends Event {
    public String type;
    public UUID object;
    public UUID owner;
    public String description;
    @SerializedName("tag")
    public List<UUID> tags;
}
