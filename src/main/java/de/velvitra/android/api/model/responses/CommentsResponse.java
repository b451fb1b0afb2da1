/*
 * Response whose JSON comment object becomes a LinkedHashMap of Comment keyed by UUID, keeping key
 * order.
 */
package de.velvitra.android.api.model.responses;

import com.google.gson.annotations.SerializedName;

import de.velvitra.android.api.model.Comment;

import java.util.LinkedHashMap;
import java.util.UUID;

public class CommentsResponse extends Response {

    @SerializedName("comment")
    public LinkedHashMap<UUID, Comment> comments;
}
