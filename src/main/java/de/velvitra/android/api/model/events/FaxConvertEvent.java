/*
 * Event with a fax UUID; Gson reads page_count into the nullable pageCount.
 */
package de.velvitra.android.api.model.events;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class FaxConvertEvent extends Event {

    public UUID fax;
    @SerializedName("page_count")
    public Integer pageCount;
}
