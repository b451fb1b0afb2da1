/*
 * Tag change on an object: tags holds the JSON tag list, while tag_delete and tag_add fill
 * deletedTags and addedTags.
 */
package de.velvitra.android.api.model.events;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.UUID;

public class ObjectTagEvent extends Event {
    public String type;
    public UUID object;
    public UUID owner;
    public String description;
    public UUID user;
    @SerializedName("tag")
    public List<UUID> tags;
    @SerializedName("tag_delete")
    public List<UUID> deletedTags;
    @SerializedName("tag_add")
    public List<UUID> addedTags;
}
