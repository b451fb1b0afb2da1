/*
 * Drives the push service FirebaseHandler under Robolectric against the test server that AppTest
 * provides. Push messages go in through onMessageReceived, and the tests read the resulting
 * notifications back from the shadow NotificationManager. Tapping a notification fires its
 * PendingIntent, which must land on StartupActivity, and the helpers follow the screens it opens
 * until the fax preview. Device tokens are checked both in local storage, through getSavedToken,
 * and in the server's push registration list. The Contacts provider stands in for the system
 * address book in the one test that grants READ_CONTACTS.
 */
package de.velvitra.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import de.velvitra.android.AppTest;
import de.velvitra.android.R;
import de.velvitra.android.accounts.AccountsFacade;
import de.velvitra.android.ui.activities.ConnectingActivity;
import de.velvitra.android.ui.activities.FaxListActivity;
import de.velvitra.android.ui.activities.FaxPreviewActivity;
import de.velvitra.android.ui.activities.LoginActivity;
import de.velvitra.android.ui.activities.StartupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseHandlerTest extends AppTest {
    /**
     * Owner id for pushes; the second test relies on it being the uuid the server reports for the
     * logged-in user, since loginAndKeepAccount stores that uuid and pushes owned by ANNA still
     * notify there.
     */
    private static final String ANNA = "96661ddd-a148-440b-9e22-a28517b3436c";
    private static final String PHONE = "+4940555123";

    /** The system's contacts: one contact, Clara Wolf, with the number PHONE, which a picked phone row holds. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // With no projection the caller is reading a picked phone row, so the cursor gets a
            // single Phone.DATA column holding PHONE; otherwise the row carries five values, so
            // the projection must have exactly five columns or MatrixCursor.addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {ContactsContract.CommonDataKinds.Phone.DATA});
            if (projection == null) cursor.addRow(new Object[] {PHONE});
            else if (PHONE.equals(uri.getLastPathSegment())) cursor.addRow(new Object[]{7L, "Clara Wolf", 4, null, null});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Logs in, keeps the account in AccountsFacade under the session user's uuid so pushes for
     * that owner are recognised, and returns a service created and started by Robolectric.
     */
    private FirebaseHandler loginAndKeepAccount() {
        Session session = login(USERNAME, PASSWORD);
        AccountsFacade accounts = new AccountsFacade(app);
        accounts.setUUID(accounts.addAccount(USERNAME, PASSWORD), session.getModels().getUser().getData().uuid);
        return Robolectric.setupService(FirebaseHandler.class);
    }

    /**
     * Builds a push with all four keys the handler reads; Map.of rejects null values, so every
     * argument must be non-null.
     */
    private static RemoteMessage message(String owner, String type, UUID fax) {
        return new RemoteMessage(Map.of("owner", owner, "message", type, "fax", fax.toString(), "phone", PHONE));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Reads the FCM device tokens the server holds for the user, in the server's order, because
     * the token tests compare whole lists.
     */
    private List<String> serverTokens() {
        JsonObject push = server.call(USERNAME, "GET", "/api/push", null);
        List<String> tokens = new ArrayList<>();
        push.getAsJsonObject("fcm").getAsJsonArray("device_tokens").forEach(t -> tokens.add(t.getAsString()));
        return tokens;
    }

    /** Taps the notification of the given fax, as the system does, and returns the screen it opens. */
    private Activity tap(UUID fax) throws Exception {
        notifications().stream().filter(n -> fax.equals(shadowOf(n.contentIntent).getSavedIntent()
                .getSerializableExtra("objectUUID"))).findFirst().orElseThrow().contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), tap.getComponent().getClassName());
        return next(Robolectric.buildActivity(StartupActivity.class, tap).setup().get());
    }

    /**
     * Checks that the list screen itself started FaxPreviewActivity and returns the fax it was
     * asked to show; getNextStartedActivity removes that intent from the queue, so each call sees
     * the next start.
     */
    private static UUID previewed(Activity list) {
        assertTrue(list instanceof FaxListActivity);
        Intent preview = shadowOf(list).getNextStartedActivity();
        assertEquals(FaxPreviewActivity.class.getName(), preview.getComponent().getClassName());
        return (UUID) preview.getSerializableExtra(FaxPreviewActivity.EXTRA_UUID);
    }

    @Test
    public void newFaxMessagesNotifyWithContactNameAndEachTapOpensItsFax() throws Exception {
        // The permission and the provider registered under the contacts authority are what let the
        // handler turn PHONE into the name Clara Wolf.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The process was started for the push: the account is kept, but no session exists.
        AccountsFacade accounts = new AccountsFacade(app);
        // Keeping the account under ANNA without logging in mimics a process started by the push
        // itself.
        accounts.setUUID(accounts.addAccount(USERNAME, PASSWORD), UUID.fromString(ANNA));
        FirebaseHandler handler = Robolectric.setupService(FirebaseHandler.class);
        UUID fax = server.findFax(USERNAME, PHONE);
        UUID other = server.findFax(USERNAME, "+493098765432");

        // Two pushes for two different faxes must give two separate notifications, one per fax.
        handler.onMessageReceived(message(ANNA, "fax_new", fax));
        handler.onMessageReceived(message(ANNA, "fax_new", other));

        assertEquals(2, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Clara Wolf", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New fax received", notification.extras.getString(Notification.EXTRA_TEXT));

        // The older one's tap logs in by itself and opens its fax; the password stays behind.
        LoginActivity login = (LoginActivity) tap(fax);
        ConnectingActivity connecting = next(login);
        // The list is only reachable once the connecting screen has finished its work.
        waitFor(connecting::isFinishing);
        Activity list = next(connecting);
        // The fax id survives the whole chain from notification through login and connecting to
        // the list, which opens its preview.
        assertEquals(fax, previewed(list));
        assertNull(list.getIntent().getStringExtra(LoginActivity.EXTRA_PASSWORD));
        // With the session now there, the newer one's tap opens its own fax.
        assertEquals(other, previewed(tap(other)));

        // Credentials typed on the login screen win over those the tap brought.
        ((TextView) login.findViewById(R.id.password)).setText("typed-pass");
        login.findViewById(R.id.login_button).performClick();
        // A second login from the same screen builds a new intent with the typed password while
        // still carrying the notification's fax id, so the fax also opens after a manual login.
        Intent retyped = shadowOf(login).getNextStartedActivity();
        assertEquals("typed-pass", retyped.getStringExtra(ConnectingActivity.EXTRA_PASSWORD));
        assertEquals(fax, retyped.getSerializableExtra("objectUUID"));
    }

    @Test
    public void onlyNewFaxesOfKnownAccountsNotifyEachWithItsOwnId() {
        FirebaseHandler handler = loginAndKeepAccount();
        UUID fax = server.findFax(USERNAME, PHONE);

        // Each of these three is dropped: an owner with no kept account, a message type other than
        // fax_new, and a push missing owner, fax and phone.
        handler.onMessageReceived(message(UUID.randomUUID().toString(), "fax_new", fax));
        handler.onMessageReceived(message(ANNA, "fax_report", fax));
        handler.onMessageReceived(new RemoteMessage(Map.of("message", "fax_new")));
        assertEquals(0, notifications().size());

        // Without a matching contact (no READ_CONTACTS here) the number, formatted, is the title.
        handler.onMessageReceived(message(ANNA, "fax_new", fax));
        // The same fax pushed twice still yields two notifications, so each push gets its own
        // notification id rather than one per fax.
        handler.onMessageReceived(message(ANNA, "fax_new", fax));
        assertEquals(2, notifications().size());
        assertEquals("011 49 40 555123", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // A number the formatter can't parse is shown as it came.
        handler.onMessageReceived(new RemoteMessage(Map.of("owner", ANNA, "message", "fax_new", "fax", fax.toString(), "phone", "anonymous")));
        assertEquals(3, notifications().size());
        assertTrue(notifications().stream().anyMatch(n -> "anonymous".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void savedTokenIsRegisteredAfterLogin() {
        // A token stored earlier in the devtok preferences under key fb must be sent to the server
        // once a session exists.
        app.getSharedPreferences("devtok", Context.MODE_PRIVATE).edit().putString("fb", "saved-token").commit();
        // Another device's token already registered on the server must survive the registration of
        // this one.
        server.call(USERNAME, "POST", "/api/push", "{\"action\":\"add\",\"system\":\"fcm\",\"device_token\":\"other-device\"}");

        login(USERNAME, PASSWORD);

        waitFor(() -> serverTokens().contains("saved-token"));
        // The whole list is compared, so the saved token appears exactly once, after the other
        // device's token, which is neither removed nor reordered.
        assertEquals(List.of("other-device", "saved-token"), serverTokens());
    }

    @Test
    public void newTokensAreSavedAndRegistered() {
        login(USERNAME, PASSWORD);
        // getResult is read without waiting, so this relies on the instance id task being complete
        // once login returns.
        String made = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        waitFor(() -> serverTokens().contains(made));
        // The token made at login is also written to the store that getSavedToken reads.
        assertEquals(made, FirebaseHandler.getSavedToken(app));

        // A token the system hands the push service later is kept and registered at once.
        Robolectric.setupService(FirebaseHandler.class).onNewToken("refreshed-token");
        assertEquals("refreshed-token", FirebaseHandler.getSavedToken(app));
        waitFor(() -> serverTokens().contains("refreshed-token"));
    }
}
