/*
 * Drives the fax preview screen under Robolectric against the test server from AppTest. Each test
 * logs in, opens the fax list, and reaches a preview either by a real row tap or through the
 * list's click handler. It then checks three things: the screen, the session models reached
 * through SessionManager, and the fax as the server stores it. The static helpers are
 * package-visible because the report and sending tests reuse them. List, preview and server work
 * finish asynchronously, so checks go through waitFor, and checks on dialogs and snackbars first
 * idle the main looper so posted work runs.
 */
package de.velvitra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;

import de.velvitra.android.AppTest;
import de.velvitra.android.R;
import de.velvitra.android.api.model.PhoneNumberDetails;
import de.velvitra.android.session.SessionManager;
import de.velvitra.android.session.model.PhoneNumberModel;
import de.velvitra.android.ui.activities.FaxListActivity;
import de.velvitra.android.ui.activities.FaxPreviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.UUID;

public class FaxPreviewTest extends AppTest {

    /** Logs in and opens the fax list from the launcher. */
    static FaxListActivity list() {
        // Registers PicassoProvider, from which Picasso takes its context, before any screen asks
        // it for page images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        login(USERNAME, PASSWORD);
        // Without the login above, launch(null) yields the login screen, as LoginTest relies on,
        // and this cast would throw ClassCastException.
        return (FaxListActivity) launch(null);
    }

    /** Opens the preview of the fax as a tap on its row does, once its title shows. */
    static FaxPreviewActivity open(FaxListActivity list, UUID uuid, String title) {
        // Calling the list's click handler directly needs no laid-out row, so it also works for a
        // fax the list does not show, such as another user's; next(list) then takes the activity
        // that call started.
        list.onObjectClicked(uuid);
        FaxPreviewActivity preview = next(list);
        // The title shows the fax's description, or a placeholder when it is empty, so waiting on
        // it means the fax data has arrived before callers press toolbar items.
        waitFor(() -> title.equals(preview.getTitle().toString()));
        return preview;
    }

    /**
     * Throws ClassCastException if the view is not a TextView and NullPointerException if the id
     * is not in the current layout.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The preview toggles this item as fax-enabled numbers and pages come and go, so callers read
     * it again after each change rather than caching it.
     */
    static boolean sendVisible(FaxPreviewActivity preview) {
        return ((Toolbar) preview.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_send_fax).isVisible();
    }

    /**
     * Asks the server directly as the given user, bypassing the app, so assertions see what the
     * server stored; the reply carries the fax under a "fax" key.
     */
    private JsonObject fax(String user, UUID uuid) {
        return server.call(user, "GET", "/api/fax/" + uuid, null);
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void tappedFaxShowsPagesTitleAndIsMarkedRead() {
        FaxListActivity list = list();
        RecyclerView rows = list.findViewById(R.id.listView);
        // Until the first chunk is in, the one row is the loading footer.
        waitFor(() -> rows.getChildCount() > 1);
        // Row 0 is the fax checked below, and a real click goes through the adapter's listener,
        // unlike open().
        rows.getChildAt(0).performClick();
        FaxPreviewActivity preview = next(list);
        // The counter reads current / total with a 1-based page, so "1 / 2" means both pages are
        // known and the first is shown.
        waitFor(() -> "1 / 2".equals(text(preview, R.id.pagesView)));

        // The same fax is found below by "+4940555123"; the title shows that number grouped as
        // "+49 40 555123" under the en-GB qualifier set on this test.
        assertEquals("+49 40 555123", preview.getTitle().toString());
        ViewPager pager = preview.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // Picasso hands finished pages over in batches, after a delay on the (paused) clock.
        waitFor(() -> {
            // Each poll advances the paused clock by 250 ms so a pending batch can be delivered
            // before the drawable is checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return ((ImageView) pager.getChildAt(0)).getDrawable() != null;
        });
        pager.setCurrentItem(1);
        // Index 1 is the second page, shown 1-based as "2 / 2", and the counter follows
        // setCurrentItem without any further waiting.
        assertEquals("2 / 2", text(preview, R.id.pagesView));
        assertTrue(sendVisible(preview));
        // Without a fax number there is nothing to send from, as a refetch of the numbers would tell.
        PhoneNumberModel numbers = SessionManager.getSession().getModels().getPhoneNumbers();
        // Only the local model changes; notifyDataChanged makes the preview re-check the numbers,
        // so the send item hides with no server round trip.
        for (PhoneNumberDetails number : numbers.getData().values()) number.faxEnabled = false;
        numbers.notifyDataChanged();
        assertFalse(sendVisible(preview));

        UUID uuid = server.findFax(USERNAME, "+4940555123");
        String unread = SessionManager.getSession().getModels().getUser().getData().tagUnread.toString();
        // The tag field is a JSON array, compared as text; once it no longer contains the unread
        // tag id, opening the preview has marked the fax read on the server.
        waitFor(() -> !fax(USERNAME, uuid).getAsJsonObject("fax").get("tag").toString().contains(unread));
    }

    @Test
    public void unnamedUnconvertedAndGoneFaxes() {
        FaxListActivity list = list();
        // A fax with an empty description gets the "Unnamed fax" title.
        open(list, server.findFax(USERNAME, ""), "Unnamed fax");
        FaxPreviewActivity draft = open(list, server.findFax(USERNAME, "Draft"), "Draft");
        assertFalse(sendVisible(draft));
        // The draft shows neither the send item nor the page counter, and the counter is GONE, so
        // it takes no space.
        assertEquals(View.GONE, draft.findViewById(R.id.pagesView).getVisibility());

        UUID uuid = server.findFax(USERNAME, "Draft");
        // The purge comes straight from the server, not through the app, so the open preview has
        // to notice the removal by itself.
        server.call(USERNAME, "DELETE", "/api/fax/" + uuid + "?purge=true", null);
        waitFor(() -> draft.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals("This fax no longer exists", text(draft, R.id.errorText));
        assertEquals(View.GONE, draft.findViewById(R.id.viewPager).getVisibility());
        // The message covers the buttons and takes a tap where Rename was.
        View rename = draft.findViewById(R.id.action_rename);
        int[] at = new int[2];
        // Takes the window position of Rename's top-left corner; the touch below lands one pixel
        // inside it.
        rename.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            draft.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 1, at[1] + 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog shows, so the Rename button never received the tap.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Idles the main looper so a dialog posted by the last click exists, then returns the newest
     * one; the cast assumes an appcompat AlertDialog.
     */
    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void renameChangesDescriptionOnServerAndScreen() {
        UUID uuid = server.findFax(USERNAME, "Order 1187");
        FaxPreviewActivity preview = open(list(), uuid, "Order 1187");
        preview.findViewById(R.id.action_rename).performClick();
        AlertDialog dialog = dialog();
        EditText edit = dialog.findViewById(android.R.id.edit);
        // The rename field starts filled with the current description.
        assertEquals("Order 1187", edit.getText().toString());
        edit.setText("Order 1188");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Order 1188".equals(preview.getTitle().toString()));
        waitFor(() -> "Order 1188".equals(SessionManager.getSession().getModels().getObjectList().getData().get(uuid).description));
        // The new description must agree in all three places: the preview title, the session's
        // object list and the server's stored fax.
        assertEquals("Order 1188", fax(USERNAME, uuid).getAsJsonObject("fax").get("description").getAsString());

        // The fax vanishes while the dialog is open.
        preview.findViewById(R.id.action_rename).performClick();
        AlertDialog again = dialog();
        // The purge happens after the dialog opened, so confirming it still submits a change for a
        // fax the server no longer has.
        server.call(USERNAME, "DELETE", "/api/fax/" + uuid + "?purge=true", null);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "The description could not be changed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deleteMovesToTrashThenPurges() {
        FaxListActivity list = list();
        UUID uuid = server.findFax(USERNAME, "Offer Mueller GmbH");
        // After delete() the preview has finished; the server's tag array then holds only the
        // trash tag, compared as JSON text of the form ["id"].
        delete(open(list, uuid, "Offer Mueller GmbH"));
        String trash = SessionManager.getSession().getModels().getUser().getData().tagTrash.toString();
        waitFor(() -> fax(USERNAME, uuid).getAsJsonObject("fax").get("tag").toString().equals("[\"" + trash + "\"]"));

        UUID flyer = server.findFax(USERNAME, "Old flyer");
        delete(open(list, flyer, "Old flyer"));
        // For this fax, deletion ends with the server no longer finding it at all, so findFax
        // returns null.
        waitFor(() -> server.findFax(USERNAME, "Old flyer") == null);

        // Another user's fax: the server refuses.
        list.onObjectClicked(server.findFax("otto", "Delivery note Brandt"));
        // delete() still returns here because the preview finishes even when the server refuses;
        // the refusal only shows as a toast.
        delete(next(list));
        waitFor(() -> "Access denied".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Presses delete, confirms the dialog, then waits until the preview is finishing.
     */
    private static void delete(FaxPreviewActivity preview) {
        preview.findViewById(R.id.action_delete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(preview::isFinishing);
    }

    /** The system download queue as Robolectric keeps it. */
    static ShadowDownloadManager downloads() {
        // Request ids in this queue count up from 0 in the order downloads were enqueued, which
        // the loops below rely on.
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The URL fetches a PDF from the server. */
    static void assertPdf(Uri uri) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        // Any status other than 200 fails at once, before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // The body must begin with the four ASCII bytes "%PDF"; readNBytes returns fewer on a
            // shorter body, which then fails the comparison too.
            assertEquals("%PDF", new String(in.readNBytes(4), "US-ASCII"));
        }
    }

    @Test
    public void downloadAsksForStorageThenQueuesPdf() throws Exception {
        UUID uuid = server.findFax(USERNAME, "Tax documents");
        FaxPreviewActivity preview = open(list(), uuid, "Tax documents");
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        preview.findViewById(R.id.action_download).performClick();
        // The first tap only asks for storage; nothing is queued while the answer is pending.
        assertEquals(0, downloads().getRequestCount());
        assertEquals(storage[0], shadowOf(preview).getLastRequestedPermission().requestedPermissions[0]);

        // Request code 1 is the one the preview uses for storage, and a denial shows a snackbar
        // whose action opens the app's settings page.
        preview.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = preview.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Allow access to storage to save the fax", snackbar.getText().toString());
        preview.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(preview).getNextStartedActivity().getAction());

        // The grant on the application shadow makes later permission checks pass, matching the
        // granted result passed in next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        preview.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        preview.findViewById(R.id.action_download).performClick();
        // The grant result resumes the download asked for earlier (request 0) and the following
        // tap queues another (request 1), hence a count of 2.
        assertEquals(2, downloads().getRequestCount());
        for (long id = 0; id < 2; id++) {
            Uri uri = shadowOf(downloads().getRequest(id)).getUri();
            // The PDF is served under the fax's path and named after the fax UUID; the did
            // parameter only has to be present.
            assertEquals("/api/fax/" + uuid + "/" + uuid + ".pdf", uri.getPath());
            assertNotNull(uri.getQueryParameter("did"));
            assertPdf(uri);
        }
    }
}
