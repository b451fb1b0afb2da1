/*
 * Tag change event; foreign_use maps to a primitive flag, false if absent, and policy to a
 * UUID-to-Integer map.
 */
package de.velvitra.android.api.model.events;

import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.UUID;

public class TagModifyEvent extends Event {
    public UUID tag;
    public UUID owner;
    public String label;
    @SerializedName("foreign_use")
    public boolean foreignUse;
    @SerializedName("policy")
    public Map<UUID, Integer> policies;
}
