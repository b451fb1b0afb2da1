/*
 * Share event for an object, naming the user it concerns; the JSON tag list fills tags.
 */
package de.velvitra.android.api.model.events;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.UUID;

public class ObjectShareEvent extends Event {
    public String type;
    public UUID object;
    public UUID owner;
    public String description;
    public UUID user;
    @SerializedName("tag")
    public List<UUID> tags;
}
