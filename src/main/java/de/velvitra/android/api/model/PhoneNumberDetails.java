/*
 * Gson model of one phone number's settings: feature switches, email notification options, an
 * optional linked announcement and a label.
 */
package de.velvitra.android.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class PhoneNumberDetails {
    /**
     * Names an announcement by its UUID and carries its description.
     */
    public static class LinkedAnnouncement {
        public UUID uuid;
        public String description;
    }

    /**
     * Primitive booleans read as false when the JSON leaves a key out.
     */
    @SerializedName("fax_enable") public boolean faxEnabled;
    @SerializedName("call_enable") public boolean callEnabled;
    @SerializedName("conference_enable") public boolean conferenceEnabled;
    @SerializedName("dialplan_enable") public boolean dialPlanEnabled;
    @SerializedName("foreign_use") public boolean foreignUse;
    @SerializedName("recording_enable") public boolean recordingEnabled;

    @SerializedName("notification_email") public boolean notificationEmail;
    @SerializedName("notification_attachment") public boolean notificationAttachment;

    @SerializedName("play_announcement_only") public boolean playAnnouncementOnly;
    public PhoneNumberDetails.LinkedAnnouncement announcement;

    public String label;
}
