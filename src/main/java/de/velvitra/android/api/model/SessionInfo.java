/*
 * Session response with an auth flag, session and download ids, server name and next event number.
 */
package de.velvitra.android.api.model;

import com.google.gson.annotations.SerializedName;

import de.velvitra.android.api.model.responses.Response;

public class SessionInfo extends Response {
    public boolean auth;
    @SerializedName("sid") public String sessionId;
    @SerializedName("did") public String downloadId;
    public String server;
    @SerializedName("next_event") public int nextEvent;
}
