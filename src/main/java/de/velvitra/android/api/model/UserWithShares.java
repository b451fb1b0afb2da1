/*
 * BasicUser plus three share UUIDs for read, write and propagate, read from share_ keys.
 */
package de.velvitra.android.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class UserWithShares extends BasicUser {
    @SerializedName("share_read") public UUID shareRead;
    @SerializedName("share_write") public UUID shareWrite;
    @SerializedName("share_propagate") public UUID sharePropagate;
}
