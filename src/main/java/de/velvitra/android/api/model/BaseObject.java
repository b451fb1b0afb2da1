/*
 * Shared Gson fields for stored objects: owner, timestamp and tag UUIDs read from "tag".
 */
package de.velvitra.android.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.UUID;

public class BaseObject {
    public UUID owner;
    public long time;
    @SerializedName("tag") public List<UUID> tags;
}
