package de.velvitra.android.ui.misc;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;

import de.velvitra.android.R;

/**
 * Text and colours of a fax report's status. Colours tell apart a running job, a good and a
 * failed end, and an unknown status.
 */
public class FaxReportStatusUI {
    private static final int RUNNING = 0;
    private static final int GOOD = 1;
    private static final int FAILED = 2;
    private static final int UNKNOWN = 3;

    /**
     * Indexed by the groups above: text colours, dark enough to read, and icon tints.
     */
    private static final int[] COLORS = {0xFFF57C00, 0xFF388E3C, 0xFFD32F2F, 0xFF757575};
    private static final int[] TINT_COLORS = {0xFFFF9800, 0xFF4CAF50, 0xFFF44336, 0xFF9E9E9E};

    private FaxReportStatusUI() {
    }

    @StringRes
    public static int getStatus(String status) {
        if(status == null) return R.string.report_status_unknown;
        switch(status) {
            case "init": return R.string.report_status_init;
            case "dial": return R.string.report_status_dial;
            case "transmit": return R.string.report_status_transmit;
            case "ok": return R.string.report_status_ok;
            case "busy": return R.string.report_status_busy;
            case "fail": return R.string.report_status_fail;
            case "error": return R.string.report_status_error;
            case "cancel": return R.string.report_status_cancel;
            default: return R.string.report_status_unknown;
        }
    }

    @ColorInt
    public static int getColor(String status) {
        return COLORS[getGroup(status)];
    }

    @ColorInt
    public static int getTintColor(String status) {
        return TINT_COLORS[getGroup(status)];
    }

    private static int getGroup(String status) {
        if(status == null) return UNKNOWN;
        switch(status) {
            case "init":
            case "dial":
            case "transmit":
                return RUNNING;
            case "ok":
                return GOOD;
            case "busy":
            case "fail":
            case "error":
            case "cancel":
                return FAILED;
            default:
                return UNKNOWN;
        }
    }
}
