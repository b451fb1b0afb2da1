/*
 * Request body grouping invitation changes into lists: ExternalInvitation entries to create or
 * update, UUIDs to refuse or invite, strings to delete.
 */
package de.velvitra.android.api.model.requests;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.UUID;

public class ModifyInvitationsRequest {

    public List<ExternalInvitation> create;
    public List<ExternalInvitation> update;
    public List<UUID> refuse;
    public List<UUID> invite;
    public List<String> delete;

    /**
     * Fields are boxed so each may be left null.
     */
    public static class ExternalInvitation {
        public String description;
        public Long expire;
        @SerializedName("one-time")
        public Boolean oneTime;
    }
}
