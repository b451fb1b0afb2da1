/*
 * Full account model extending UserWithShares. It adds contact and address data, language, the
 * UUIDs of the account's all, inbox, outbox, trash, shared and unread tags, fax identity settings
 * and a fax quota block.
 */
package de.velvitra.android.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class User extends UserWithShares {
    /**
     * Pairs the allowed fax count in quota with the fax count already used.
     */
    public static class Feature {
        public static class Quota {
            public int fax;
        }

        public static class Used {
            public int fax;
        }

        public Quota quota;
        public Used used;
    }

    public String email;
    public String street;

    @SerializedName("zip_code") public String zipCode;
    public String town;

    @SerializedName("area_code") public String areaCode;

    public String partner;
    public String language;

    /**
     * Each of these holds the UUID of one special tag, read from its tag_ key.
     */
    @SerializedName("tag_all") public UUID tagAll;
    @SerializedName("tag_inbox") public UUID tagInbox;
    @SerializedName("tag_outbox") public UUID tagOutbox;
    @SerializedName("tag_trash") public UUID tagTrash;
    @SerializedName("tag_shared") public UUID tagShared;
    @SerializedName("tag_unread") public UUID tagUnread;

    @SerializedName("house_number") public String houseNumber;
    @SerializedName("country_code") public String countryCode;
    public String country;
    public String birthday;

    public Feature feature;

    @SerializedName("fax_ident") public String faxIdent;
    @SerializedName("fax_header") public String faxHeader;

    public boolean newsletter;

    public UUID contact;
}
