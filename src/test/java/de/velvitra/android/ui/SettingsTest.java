/*
 * Drives the settings screen against the test server as user anna. Each test logs in, opens the
 * fax list from the launcher and taps its settings action, then finds rows by their title text and
 * reads or clicks them. Changes go through each row's edit dialog, and the tests check both the
 * toast and what the server then stores, read back by a direct call as the same user. Leaving
 * mid-request, a stopped server, the About screen's licences and logging out are covered too.
 */
package de.velvitra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import de.psdev.licensesdialog.LicenseResolver;
import de.velvitra.android.AppTest;
import de.velvitra.android.BuildConfig;
import de.velvitra.android.R;
import de.velvitra.android.accounts.AccountsFacade;
import de.velvitra.android.session.Session;
import de.velvitra.android.ui.activities.AboutActivity;
import de.velvitra.android.ui.activities.LoginActivity;
import de.velvitra.android.ui.activities.SettingsActivity;
import de.velvitra.android.util.MozillaLicense;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class SettingsTest extends AppTest {
    /**
     * Kept from openSettings so that the logout test can check the same session's state after the
     * screen is gone.
     */
    private Session session;

    /** Logs in and opens the settings from the fax list's toolbar, once the user's rows are filled. */
    private SettingsActivity openSettings() {
        session = login(USERNAME, PASSWORD);
        Activity list = launch(null);
        shadowOf(list).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = next(list);
        // The rows are built before the user's data arrives, so the number's second text starts
        // empty; waiting on it keeps every test from reading blank rows.
        waitFor(() -> text(row(settings, R.string.fax_number), android.R.id.text2).length() > 0);
        return settings;
    }

    private static List<View> rows(Activity settings) {
        ListView list = settings.findViewById(android.R.id.list);
        List<View> rows = new ArrayList<>();
        // Asks the adapter for each position with no view to reuse, so rows the list hasn't laid
        // out are included too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    /** The list row with the given title. */
    private static View row(Activity settings, int title) {
        for (View row : rows(settings)) {
            // A one-line row is itself the TextView, while a two-line row holds its title in
            // text1.
            View text1 = row instanceof TextView ? row : row.findViewById(android.R.id.text1);
            if (((TextView) text1).getText().toString().equals(settings.getString(title))) return row;
        }
        throw new AssertionError("no row " + settings.getString(title));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private JsonObject serverUser() {
        return server.call(USERNAME, "GET", "/api/user", null).getAsJsonObject("user");
    }

    @Test
    public void rowsShowTheUsersSettings() {
        // An empty header on the server makes the header row show the hint instead of a value, as
        // checked below.
        server.call(USERNAME, "POST", "/api/user", "{\"fax_header\":\"\"}");
        SettingsActivity settings = openSettings();

        assertEquals("+493012345670", text(row(settings, R.string.fax_number), android.R.id.text2));
        assertEquals("4930", text(row(settings, R.string.area_code), android.R.id.text2));
        // The quota row is found by its progress bar, since its title is the count text itself.
        View quota = rows(settings).stream().filter(row -> row.findViewById(android.R.id.progress) != null)
                .findFirst().get();
        assertEquals("12 pages sent", text(quota, android.R.id.text1));
        ProgressBar bar = quota.findViewById(android.R.id.progress);
        assertEquals(100, bar.getMax());
        assertEquals(12, bar.getProgress());
        TextView header = row(settings, R.string.fax_header).findViewById(android.R.id.text2);
        assertEquals("", header.getText().toString());
        assertEquals(settings.getString(R.string.profile_empty_entry), header.getHint().toString());
        // The ident is the fax number's digits without the plus sign.
        assertEquals("493012345670", text(row(settings, R.string.fax_ident), android.R.id.text2));
    }

    /** Taps the row, types the value into its dialog and confirms. */
    private static void change(Activity settings, int title, String value) {
        row(settings, title).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void headerAndIdentDialogsChangeTheServer() {
        SettingsActivity settings = openSettings();
        row(settings, R.string.fax_header).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog opens with the current value, and dismissing it leaves the server unchanged
        // before the real changes.
        assertEquals("Anna Berger, Berlin", ((EditText) dialog.findViewById(android.R.id.edit)).getText().toString());
        dialog.dismiss();

        change(settings, R.string.fax_header, "Anna B.");
        waitFor(() -> settings.getString(R.string.fax_header_changed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Anna B.", serverUser().get("fax_header").getAsString());
        // The row may refresh later than the toast, so it is awaited.
        waitFor(() -> text(row(settings, R.string.fax_header), android.R.id.text2).equals("Anna B."));

        change(settings, R.string.fax_ident, "493012345679");
        waitFor(() -> settings.getString(R.string.fax_ident_changed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("493012345679", serverUser().get("fax_ident").getAsString());

        // Leaving before the server answers drops the answer.
        ActivityController<SettingsActivity> left = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The change is sent and the activity torn down while the test holds the server's lock, so
        // both happen before the answer.
        synchronized (server) {
            change(left.get(), R.string.fax_header, "Anna Berger");
            shadowOf(Looper.getMainLooper()).idle();
            left.pause().stop().destroy();
        }
        // The server still stores the value; only the app's handling of its answer is dropped.
        waitFor(() -> serverUser().get("fax_header").getAsString().equals("Anna Berger"));
        long end = System.currentTimeMillis() + 1000;
        // Runs the main looper for another second so that a late answer reaching the destroyed
        // screen would show up, with any crash failing the test through the handler set in
        // AppTest.
        waitFor(() -> System.currentTimeMillis() > end);

        // A change that can't reach the server tells so. (An ended session instead makes the event
        // feed close the app's session, after which the dialog changes nothing.)
        server.stop();
        change(settings, R.string.fax_header, "Refused");
        waitFor(() -> ShadowToast.showedToast(settings.getString(R.string.error_changing_account_setting)));
        // The header keeps the last value that reached the server.
        assertEquals("Anna Berger", serverUser().get("fax_header").getAsString());
    }

    @Test
    public void aboutShowsVersionAndLicences() {
        SettingsActivity settings = openSettings();
        row(settings, R.string.profile_about).performClick();
        AboutActivity about = next(settings);
        assertEquals("Version " + BuildConfig.VERSION_NAME,
                ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        about.findViewById(R.id.about_licenses_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The licences dialog puts a WebView in the AlertDialog's custom panel, and its HTML is
        // read back from what was passed to loadDataWithBaseURL.
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("OpenPDF"));
        assertTrue(html.contains("Butter Knife"));
        // This sentence from the MPL notice shows that the licence text itself is included, not
        // just its name.
        assertTrue(html.contains("If a copy of the MPL was not distributed with this"));
        assertTrue(LicenseResolver.read("Mozilla Public License 2.0") instanceof MozillaLicense);
    }

    @Test
    public void logOutClosesSessionAndRemovesAccounts() {
        AccountsFacade accounts = new AccountsFacade(RuntimeEnvironment.getApplication());
        // An active account gives logout something to remove.
        accounts.addAccount(USERNAME, PASSWORD);
        accounts.setActiveAccount(USERNAME);
        SettingsActivity settings = openSettings();

        row(settings, R.string.action_logout).performClick();
        assertTrue(settings.isFinishing());
        // Settings starts one screen, which in turn starts the login screen, hence two steps.
        assertTrue(next(next(settings)) instanceof LoginActivity);
        assertEquals(Session.State.CLOSED, session.getState());
        // The accounts are removed after the screen closes, so the test waits for it.
        waitFor(() -> accounts.getAccounts().length == 0);
        assertNull(accounts.getActiveAccount());
        // Asks the server through the closed session's own API until it answers no-session, so the
        // session has ended on the server side too.
        waitFor(() -> "no-session".equals(session.getService().getApi().getUser().toBlocking().single().status));
    }
}
