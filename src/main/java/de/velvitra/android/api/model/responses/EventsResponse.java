/*
 * Response with an int next and the JSON event array kept as raw JsonObject entries.
 */
package de.velvitra.android.api.model.responses;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EventsResponse extends Response {
    public int next;
    @SerializedName("event")
    public List<JsonObject> events;
}
