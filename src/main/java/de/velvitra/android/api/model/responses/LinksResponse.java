/*
 * Response with two UUID-keyed maps, read in JSON order: link entries into links and know entries
 * into knows of BasicUser.
 */
package de.velvitra.android.api.model.responses;

import com.google.gson.annotations.SerializedName;

import de.velvitra.android.api.model.BasicUser;
import de.velvitra.android.api.model.Link;

import java.util.LinkedHashMap;
import java.util.UUID;

public class LinksResponse extends Response {
    @SerializedName("link")
    public LinkedHashMap<UUID, Link> links;
    @SerializedName("know")
    public LinkedHashMap<UUID, BasicUser> knows;
}
