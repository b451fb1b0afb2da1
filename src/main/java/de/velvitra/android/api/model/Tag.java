/*
 * Gson model of a tag with owner, sharing flag and per-UUID integer policy.
 */
package de.velvitra.android.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.UUID;

public class Tag {
    public String label;
    public UUID owner;
    @SerializedName("foreign_use") public boolean foreignUse;
    public HashMap<UUID, Integer> policy;

    /**
     * Returns true for a null reference or the owner, and for any reference when foreignUse is
     * set.
     */
    public boolean isUsable(UUID reference) {
        return reference == null || reference.equals(owner) || foreignUse;
    }
}
