/*
 * New-tag event with the same fields as TagModifyEvent: label, owner, foreign_use flag and a
 * policy map keyed by UUID.
 */
package de.velvitra.android.api.model.events;

import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.UUID;

public class TagNewEvent extends Event {
    public UUID tag;
    public UUID owner;
    public String label;
    @SerializedName("foreign_use")
    public boolean foreignUse;
    @SerializedName("policy")
    public Map<UUID, Integer> policies;
}
