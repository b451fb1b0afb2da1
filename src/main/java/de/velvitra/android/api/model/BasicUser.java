/*
 * Gson model of a user's names, ordered case-insensitively by display name.
 */
package de.velvitra.android.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class BasicUser implements Comparable<BasicUser> {
    public UUID uuid;
    public String username;
    public String firstname;
    public String lastname;
    @SerializedName("display_name") public String displayName;

    public BasicUser() {}

    /**
     * Copies the four name fields from user but takes the UUID from the argument.
     */
    public BasicUser(UUID uuid, BasicUser user) {
        this.uuid = uuid;
        this.username = user.username;
        this.firstname = user.firstname;
        this.lastname = user.lastname;
        this.displayName = user.displayName;
    }

    public String name() {
        return displayName;
    }

    /**
     * Both display names must be non-null; comparing "alice" against "Bob" gives a negative
     * result.
     */
    @Override
    public int compareTo(BasicUser user) {
        return name().compareToIgnoreCase(user.name());
    }
}
