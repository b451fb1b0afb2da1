/*
 * Exercises the screen that sends a fax to a number. It is reached from the "Tax documents"
 * preview's send item, takes a destination number and a sender chosen from the fax-enabled
 * numbers, and follows the server's report status on a card. Tests cover a successful send, a lone
 * sender with server refusals, a screen destroyed before the answer comes, and picking a contact.
 * The uuid field is set by sending() and later used to ask the server for the fax's reports or its
 * send path.
 */
package de.velvitra.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;

import de.velvitra.android.AppTest;
import de.velvitra.android.R;
import de.velvitra.android.session.FirebaseHandlerTest;
import de.velvitra.android.session.SessionManager;
import de.velvitra.android.session.model.PhoneNumberModel;
import de.velvitra.android.ui.activities.FaxPreviewActivity;
import de.velvitra.android.ui.activities.FaxSendingActivity;
import de.velvitra.android.ui.misc.FaxReportStatusUI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

public class FaxSendingTest extends AppTest {
    /**
     * Set by sending(); null in any test that does not call it first.
     */
    private UUID uuid;

    /** Opens the send screen of "Tax documents" from its preview's send item. */
    private FaxSendingActivity sending() {
        uuid = server.findFax(USERNAME, "Tax documents");
        FaxPreviewActivity preview = FaxPreviewTest.open(FaxPreviewTest.list(), uuid, "Tax documents");
        // The send item only shows once fax-enabled numbers are known, so clicking earlier would
        // find it hidden.
        waitFor(() -> FaxPreviewTest.sendVisible(preview));
        shadowOf(preview).clickMenuItem(R.id.action_send_fax);
        return next(preview);
    }

    private static void send(FaxSendingActivity screen, String to) {
        ((EditText) screen.findViewById(R.id.phone_number)).setText(to);
        shadowOf(screen).clickMenuItem(R.id.action_send_fax);
    }

    private static String status(FaxSendingActivity screen) {
        return ((TextView) screen.findViewById(R.id.fax_report_status)).getText().toString();
    }

    @Test
    public void sendFollowsReportToOk() {
        FaxSendingActivity screen = sending();
        Spinner sender = screen.findViewById(R.id.sender_phone_number);
        // Two fax-enabled numbers fill the sender spinner, and its row shows only while there is a
        // choice.
        waitFor(() -> sender.getCount() == 2);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sender_phone_number_row).getVisibility());
        // Index 1 picks the second number, which the server's report below records as the sender.
        sender.setSelection(1);

        send(screen, "no number");
        // Text that is no number fails on the screen itself: the field gets an error and the
        // status card stays hidden.
        assertEquals("Invalid fax number", ((EditText) screen.findViewById(R.id.phone_number)).getError().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.fax_report_status_card).getVisibility());

        send(screen, "+49 89 123456");
        waitFor(() -> status(screen).equals("Completed"));
        assertEquals(FaxReportStatusUI.getColor("ok"), ((TextView) screen.findViewById(R.id.fax_report_status)).getCurrentTextColor());
        // After a completed send the number field locks and the send item hides.
        assertFalse(screen.findViewById(R.id.phone_number).isEnabled());
        assertFalse(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_send_fax).isVisible());

        JsonObject reports = server.call(USERNAME, "GET", "/api/fax/" + uuid, null).getAsJsonObject("fax").getAsJsonObject("report");
        // Reports are a JSON object keyed by report id; taking the first entry assumes this send
        // made the only report.
        JsonObject report = reports.entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("+493012345671", report.get("from").getAsString());
        // The number typed with spaces reaches the server without them: "+49 89 123456" becomes
        // "+4989123456".
        assertEquals("+4989123456", report.get("to").getAsString());
        assertEquals("ok", report.get("status").getAsString());
    }

    @Test
    public void oneSenderAndServerRefusals() {
        FaxSendingActivity screen = sending();
        // The second number loses fax, as a refetch of the numbers would tell.
        PhoneNumberModel numbers = SessionManager.getSession().getModels().getPhoneNumbers();
        // Only the local model changes; the spinner shrinks to the one remaining number, and its
        // row hides.
        numbers.getData().get("+493012345671").faxEnabled = false;
        numbers.notifyDataChanged();
        waitFor(() -> ((Spinner) screen.findViewById(R.id.sender_phone_number)).getCount() == 1);
        assertEquals(View.GONE, screen.findViewById(R.id.sender_phone_number_row).getVisibility());

        // "12" passes the screen's own check, but the server refuses it: the card reads Failed and
        // the field is enabled again for a new try.
        send(screen, "12");
        waitFor(() -> "Faxes to this number are not allowed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Failed", status(screen));
        assertTrue(screen.findViewById(R.id.phone_number).isEnabled());

        // Another session uses up the quota.
        String path = "/api/fax/" + uuid + "/send";
        // The loop has no body; each pass is the POST in its condition, from the other number,
        // stopping at the first answer that is not ok or after 20 sends.
        for (int i = 0; i < 20 && server.call(USERNAME, "POST", path, "{\"from\":\"+493012345670\",\"to\":\"+4930111111\"}")
                .get("status").getAsString().equals("ok"); i++);
        send(screen, "+49 89 123456");
        waitFor(() -> "Your fax quota is used up".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void leavingBeforeTheServerAnswersDropsTheAnswer() {
        login(USERNAME, PASSWORD);
        // Built directly from createIntent for the draft, skipping the list and preview.
        ActivityController<FaxSendingActivity> screen = Robolectric.buildActivity(FaxSendingActivity.class,
                FaxSendingActivity.createIntent(RuntimeEnvironment.getApplication(), server.findFax(USERNAME, "Draft"))).setup();
        // The server answers the refused send only once the screen is gone.
        synchronized (server) {
            // Both the send and the teardown happen while the test holds the server's monitor.
            send(screen.get(), "12");
            screen.pause().stop().destroy();
        }
        long end = System.currentTimeMillis() + 1000;
        // Waits one second of wall time for any late answer, which would show up as the latest
        // toast.
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void contactCardAsksForContactsThenShowsThePickedOne() {
        // Contacts queries go to FirebaseHandlerTest's provider, whose data for id 7 supplies the
        // name and type label checked below.
        Robolectric.setupContentProvider(FirebaseHandlerTest.Contacts.class, ContactsContract.AUTHORITY);
        FaxSendingActivity screen = sending();
        String[] contacts = {Manifest.permission.READ_CONTACTS};
        screen.findViewById(R.id.contact_card).performClick();
        // The contact card asks for READ_CONTACTS and nothing more.
        assertArrayEquals(contacts, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(contacts);
        // Contacts use request code 2, storage uses 1; after the grant the screen starts a picker,
        // whose result comes back here as a phone data URI ending in 7.
        screen.onRequestPermissionsResult(2, contacts, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
        assertEquals("Clara Wolf", ((TextView) screen.findViewById(R.id.contact_name)).getText().toString());
        assertEquals("Work Fax", ((TextView) screen.findViewById(R.id.contact_subtitle)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.contact_details).getVisibility());
    }
}
