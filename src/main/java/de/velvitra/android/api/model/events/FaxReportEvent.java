/*
 * Fax event whose JSON report object is read into a UUID-keyed map of Fax.Report values.
 */
package de.velvitra.android.api.model.events;

import com.google.gson.annotations.SerializedName;

import de.velvitra.android.api.model.Fax;

import java.util.HashMap;
import java.util.UUID;

public class FaxReportEvent extends Event {

    public UUID fax;
    @SerializedName("report")
    public HashMap<UUID, Fax.Report> reports;
}
