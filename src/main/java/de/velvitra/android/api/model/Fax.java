/*
 * Gson model of a fax object that adds description, page count, status, x and y resolution, and
 * its reports keyed by UUID.
 */
package de.velvitra.android.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

public class Fax extends BaseObject {
    public String description;
    @SerializedName("page_count") public Integer pageCount;
    public String status;
    @SerializedName("x_res") public Integer xRes;
    @SerializedName("y_res") public Integer yRes;
    @SerializedName("report") public HashMap<UUID, Report> reports;

    public static class Report {
        /**
         * Sorts newest first by negating the ascending comparison. Reports with no time at all
         * take Long.MAX_VALUE and so come first. A report with end 200 against one with only start
         * 100 gives -1, which puts the 200 report ahead.
         */
        public static final Comparator<Report> DESC_TIME_COMPARATOR = (a, b) -> {
            Long fallback = Long.MAX_VALUE;
            return -a.getTime(fallback).compareTo(b.getTime(fallback));
        };

        public UUID uuid;
        public boolean incoming;
        public String from;
        public String to;
        @SerializedName("time_start") public Long timeStart;
        @SerializedName("time_end") public Long timeEnd;
        public String status;
        @SerializedName("sip_status_code") public Integer sipStatusCode;
        @SerializedName("fax_error_code") public Integer faxErrorCode;

        public Long getTime() {
            return getTime(null);
        }

        /**
         * Prefers timeEnd, then timeStart, then def; getTime() passes null as def.
         */
        public Long getTime(Long def) {
            if (timeEnd != null) {
                return timeEnd;
            } else if (timeStart != null) {
                return timeStart;
            } else {
                return def;
            }
        }
    }
}
