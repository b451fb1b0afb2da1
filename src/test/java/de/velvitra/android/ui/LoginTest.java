/*
 * Tests the login screen and its hand-off to ConnectingActivity against the test server, reading
 * stored accounts through an AccountsFacade on the application context. Field checks run on the
 * screen and block the start of ConnectingActivity. A valid form starts it, and submit() plays its
 * result back to the login screen. The stored password, user UUID and active account are then
 * checked. Further tests cover auto-login across recreation, refused logins, and e-mail
 * suggestions drawn from a fake owner profile.
 */
package de.velvitra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import de.velvitra.android.AppTest;
import de.velvitra.android.R;
import de.velvitra.android.accounts.AccountsFacade;
import de.velvitra.android.ui.activities.ConnectingActivity;
import de.velvitra.android.ui.activities.FaxListActivity;
import de.velvitra.android.ui.activities.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

public class LoginTest extends AppTest {
    /**
     * The user UUID the server reports for USERNAME, and also for its e-mail address.
     */
    private static final UUID ANNA = UUID.fromString("96661ddd-a148-440b-9e22-a28517b3436c");
    private static final String EMAIL = "anna@example.com";

    /**
     * Reads the accounts the app stores during login, so tests can check them afterwards.
     */
    private final AccountsFacade accounts = new AccountsFacade(RuntimeEnvironment.getApplication());

    /**
     * Fills both fields and clicks login; callers then check either field errors or the next
     * started activity.
     */
    private static void type(Activity login, String username, String password) {
        ((TextView) login.findViewById(R.id.username)).setText(username);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // Butter Knife takes one click per frame.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String error(Activity login, int layout) {
        CharSequence error = ((TextInputLayout) login.findViewById(layout)).getError();
        // Null when the layout shows no error.
        return error == null ? null : error.toString();
    }

    /** Logs in through the form and hands ConnectingActivity's result back as the system does. */
    private static ConnectingActivity submit(LoginActivity login, String username, String password) {
        type(login, username, password);
        ConnectingActivity connecting = next(login);
        waitFor(connecting::isFinishing);
        // The result is replayed with the connecting screen's own start intent and no data,
        // carrying only the code it finished with.
        shadowOf(login).receiveResult(connecting.getIntent(), shadowOf(connecting).getResultCode(), null);
        return connecting;
    }

    @Test
    public void fieldChecksShowTheirErrors() {
        Activity login = launch(null);
        // 51 characters, one more than any password allowed.
        String password51 = "123456789012345678901234567890123456789012345678901";
        // Each row gives a username, a password, the input layout that must show the error, and
        // its message; "a@b" counts as an e-mail address because of the @ sign.
        Object[][] cases = {
                {"", PASSWORD, R.id.usernameInputLayout, R.string.username_too_short},
                {"a", PASSWORD, R.id.usernameInputLayout, R.string.username_too_short},
                {"abcdefghijklmnopqrstu", PASSWORD, R.id.usernameInputLayout, R.string.username_too_long},
                {"an-na", PASSWORD, R.id.usernameInputLayout, R.string.invalid_username},
                {"a@b", PASSWORD, R.id.usernameInputLayout, R.string.invalid_email_address},
                {USERNAME, "1234", R.id.passwordInputLayout, R.string.password_too_short},
                {USERNAME, password51, R.id.passwordInputLayout, R.string.password_too_long},
        };
        for (Object[] c : cases) {
            type(login, (String) c[0], (String) c[1]);
            // A rejected form must not start ConnectingActivity.
            assertNull(shadowOf(login).getNextStartedActivity());
            assertEquals(c[0] + "/" + c[1], login.getString((Integer) c[3]), error(login, (Integer) c[2]));
        }
        // The bounds themselves pass: 2 and 20 characters, 5 and 50.
        type(login, "ab", "12345");
        // getNextStartedActivity removes the intent it returns, so later checks only see newer
        // starts.
        assertEquals(ConnectingActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The keyboard's login action submits too.
        ((TextView) login.findViewById(R.id.username)).setText("abcdefghijklmnopqrst");
        TextView password = login.findViewById(R.id.password);
        // substring(1) leaves 50 characters, the longest allowed password, next to the
        // 20-character username.
        password.setText(password51.substring(1));
        // Fires the password field's IME action as the keyboard would.
        password.onEditorAction(password.getImeActionId());
        Intent connect = shadowOf(login).getNextStartedActivity();
        assertEquals("abcdefghijklmnopqrst", connect.getStringExtra(ConnectingActivity.EXTRA_USERNAME));
    }

    @Test
    public void goodCredentialsStoreTheAccountAndOpenTheList() {
        // A stale password is stored first, so a successful login has to overwrite it.
        accounts.addAccount(USERNAME, "old-password");
        LoginActivity login = (LoginActivity) launch(null);
        ConnectingActivity connecting = submit(login, USERNAME, PASSWORD);
        assertEquals(Activity.RESULT_OK, shadowOf(connecting).getResultCode());
        assertTrue(login.isFinishing());
        // The list is what the connecting screen opened once the login succeeded.
        assertTrue(next(connecting) instanceof FaxListActivity);

        Account account = accounts.getAccount(USERNAME);
        assertEquals(PASSWORD, accounts.getPassword(account));
        assertEquals(ANNA, accounts.getUUID(account));
        assertEquals(account, accounts.getActiveAccount());

        // By e-mail address: a new account is kept under the address.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(submit(login, EMAIL, PASSWORD)).getResultCode());
        assertEquals(ANNA, accounts.getUUID(accounts.getActiveAccount()));
        // The e-mail login maps to the same user UUID, but the account is named by the address.
        assertEquals(EMAIL, accounts.getActiveAccount().name);
    }

    @Test
    public void autoLoginStartsOnceAcrossRecreation() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.createIntent(RuntimeEnvironment.getApplication(), USERNAME, PASSWORD, true)).setup();
        assertEquals(ConnectingActivity.class.getName(),
                shadowOf(login.get()).getNextStartedActivity().getComponent().getClassName());
        // The new instance must not start a second connection after recreation.
        login.recreate();
        assertNull(shadowOf(login.get()).getNextStartedActivity());
    }

    @Test
    public void refusedLoginMarksBothFields() {
        // One case is a known user with a wrong password, the other is a different user the server
        // refuses.
        for (String[] credentials : new String[][] {{USERNAME, "wrong-pass"}, {"otto", "otto1234"}}) {
            LoginActivity login = (LoginActivity) launch(null);
            ConnectingActivity connecting = submit(login, credentials[0], credentials[1]);
            // A refused login ends with result code 1, which is neither RESULT_OK (-1) nor
            // RESULT_CANCELED (0).
            assertEquals(credentials[0], 1, shadowOf(connecting).getResultCode());
            assertEquals(login.getString(R.string.login_failed_check_username), error(login, R.id.usernameInputLayout));
            assertEquals(login.getString(R.string.login_failed_check_password), error(login, R.id.passwordInputLayout));
            assertFalse(login.isFinishing());
            // No account may be stored for either name.
            assertNull(accounts.getAccount(credentials[0]));
        }
    }

    @Test
    public void emailSuggestionsComeFromTheOwnersProfile() {
        // Registers Profile under the contacts authority so profile queries reach it.
        Robolectric.setupContentProvider(Profile.class, ContactsContract.AUTHORITY);
        // This screen opens before READ_CONTACTS is granted and must never get a suggestion
        // adapter.
        AutoCompleteTextView withoutPermission = launch(null).findViewById(R.id.username);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AutoCompleteTextView username = launch(null).findViewById(R.id.username);
        waitFor(() -> username.getAdapter() != null);
        // Both addresses from Profile are offered, the primary one first.
        assertEquals(2, username.getAdapter().getCount());
        assertEquals(EMAIL, username.getAdapter().getItem(0));
        assertNull(withoutPermission.getAdapter());
    }

    /** The device owner's profile with two e-mail addresses, primary first. */
    public static class Profile extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the URI, selection and sort; the rows fill the caller's projection as
            // address then primary flag, and MatrixCursor throws if it has any other column count
            // than two.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {EMAIL, 1});
            cursor.addRow(new Object[] {"anna.berger@example.net", 0});
            return cursor;
        }

        /**
         * onCreate reports a successful load; the write methods change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
