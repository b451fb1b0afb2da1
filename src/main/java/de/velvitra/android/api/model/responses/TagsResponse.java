/*
 * Response reading the JSON tag object into a UUID-keyed HashMap, which keeps no order.
 */
package de.velvitra.android.api.model.responses;

import com.google.gson.annotations.SerializedName;

import de.velvitra.android.api.model.Tag;

import java.util.HashMap;
import java.util.UUID;

public class TagsResponse extends Response {
    @SerializedName("tag")
    public HashMap<UUID, Tag> tags;
}
