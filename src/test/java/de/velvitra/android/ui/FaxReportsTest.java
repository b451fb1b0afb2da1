/*
 * Checks the fax report list reached from a preview, and the FaxReportStatusUI mapping from report
 * status strings to texts and colours. The first test borrows FaxPreviewTest's helpers to log in
 * and open the preview. It follows a report row through its display and the storage permission to
 * a queued PDF download. It then purges the fax on the server, expecting the list to empty while
 * the session keeps receiving later changes. The second test walks a table of statuses grouped by
 * the colour each group must share.
 */
package de.velvitra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.velvitra.android.AppTest;
import de.velvitra.android.R;
import de.velvitra.android.session.SessionManager;
import de.velvitra.android.ui.activities.FaxPreviewActivity;
import de.velvitra.android.ui.activities.FaxReportsActivity;
import de.velvitra.android.ui.misc.FaxReportStatusUI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.UUID;

public class FaxReportsTest extends AppTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The status icon's tint colour; throws NullPointerException if the icon carries no tint list.
     */
    private static int tint(View row) {
        return ((ImageView) row.findViewById(android.R.id.icon1)).getImageTintList().getDefaultColor();
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void reportsNewestFirstAndDownloadable() throws Exception {
        UUID uuid = server.findFax(USERNAME, "Offer Mueller GmbH");
        FaxPreviewActivity preview = FaxPreviewTest.open(FaxPreviewTest.list(), uuid, "Offer Mueller GmbH");
        preview.findViewById(R.id.action_show_fax_reports).performClick();
        FaxReportsActivity reports = next(preview);
        RecyclerView rows = reports.findViewById(R.id.listView);
        // This fax has exactly two reports: row 0 is the completed one and row 1 the busy one.
        waitFor(() -> rows.getChildCount() == 2);

        View ok = rows.getChildAt(0), busy = rows.getChildAt(1);
        assertEquals("+49 89 123456", text(ok, android.R.id.text1));
        // The second line ends in an en dash and the status text; what comes before the dash is
        // not checked.
        assertTrue(text(ok, android.R.id.text2), text(ok, android.R.id.text2).endsWith(" – Completed"));
        assertTrue(text(busy, android.R.id.text2).endsWith(" – Line busy"));
        assertEquals(FaxReportStatusUI.getTintColor("ok"), tint(ok));
        assertEquals(FaxReportStatusUI.getTintColor("busy"), tint(busy));

        // The download waits for the storage permission that it asks for.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // icon2 is the row's download button.
        busy.findViewById(android.R.id.icon2).performClick();
        assertEquals(0, FaxPreviewTest.downloads().getRequestCount());
        assertEquals(storage[0], shadowOf(reports).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        reports.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        // The grant result alone starts the pending download, so exactly one request exists, with
        // id 0.
        assertEquals(1, FaxPreviewTest.downloads().getRequestCount());
        Uri uri = shadowOf(FaxPreviewTest.downloads().getRequest(0)).getUri();
        // The backreference \1 makes the report id in the path reappear as the file name, as in
        // /report/R/R.pdf.
        assertTrue(uri.getPath(), uri.getPath().matches("/api/fax/" + uuid + "/report/(.+)/\\1\\.pdf"));
        FaxPreviewTest.assertPdf(uri);

        // Purged elsewhere: the list empties and the event feed goes on.
        server.call(USERNAME, "DELETE", "/api/fax/" + uuid + "?purge=true", null);
        // The purge, made straight on the server, reaches this screen and removes every row.
        waitFor(() -> rows.getChildCount() == 0);
        UUID order = server.findFax(USERNAME, "Order 1187");
        server.call(USERNAME, "POST", "/api/fax/" + order, "{\"description\":\"Order 1188\"}");
        // A change to a different fax must still arrive in the session's object list after the
        // purge.
        waitFor(() -> "Order 1188".equals(SessionManager.getSession().getModels().getObjectList().getData().get(order).description));
    }

    @Test
    public void statusTextsAndColours() {
        // Each inner array is a colour group whose first status is the reference; the last group
        // holds an unknown string and null, so the mapping must accept null.
        String[][] groups = {{"init", "dial", "transmit"}, {"ok"}, {"busy", "fail", "error", "cancel"}, {"what", null}};
        // Texts follow the flattened groups in order: ten entries for the ten statuses (3 + 1 + 4
        // + 2).
        int[] texts = {R.string.report_status_init, R.string.report_status_dial, R.string.report_status_transmit,
                R.string.report_status_ok, R.string.report_status_busy, R.string.report_status_fail,
                R.string.report_status_error, R.string.report_status_cancel,
                R.string.report_status_unknown, R.string.report_status_unknown};
        int i = 0;
        for (int g = 0; g < groups.length; g++) {
            for (String status : groups[g]) {
                assertEquals(status, texts[i++], FaxReportStatusUI.getStatus(status));
                assertEquals(FaxReportStatusUI.getColor(groups[g][0]), FaxReportStatusUI.getColor(status));
                assertEquals(FaxReportStatusUI.getTintColor(groups[g][0]), FaxReportStatusUI.getTintColor(status));
                // Only neighbouring groups must differ, so "ok" is checked against "init" and
                // "busy" against "ok", but "busy" is never checked against "init".
                if (g > 0) assertNotEquals(FaxReportStatusUI.getColor(groups[g - 1][0]), FaxReportStatusUI.getColor(status));
            }
        }
    }
}
