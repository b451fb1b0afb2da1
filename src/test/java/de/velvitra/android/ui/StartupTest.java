/*
 * Checks where a launcher start leads, depending on stored accounts, an existing session and an
 * account id passed in the extras as a notification would pass it, plus the restart of a screen
 * opened without a session. Each test sets up accounts or logs in first, launches StartupActivity
 * through AppTest and inspects the screen it routes to and what that screen starts next.
 */
package de.velvitra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.velvitra.android.AppTest;
import de.velvitra.android.R;
import de.velvitra.android.accounts.AccountsFacade;
import de.velvitra.android.ui.activities.ConnectingActivity;
import de.velvitra.android.ui.activities.FaxListActivity;
import de.velvitra.android.ui.activities.LoginActivity;
import de.velvitra.android.ui.activities.StartupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

public class StartupTest extends AppTest {
    /**
     * Fixed id given to the account so that the launch extras can name it.
     */
    private static final UUID ANNA = UUID.fromString("96661ddd-a148-440b-9e22-a28517b3436c");

    /**
     * Created per test instance over the Robolectric application.
     */
    private final AccountsFacade accounts = new AccountsFacade(RuntimeEnvironment.getApplication());

    @Test
    public void newUserLandsOnLoginScreen() {
        // With no account and no session, the login screen shows its fields.
        Activity screen = launch(null);
        assertTrue(screen instanceof LoginActivity);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.username).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.password).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_button).getVisibility());
    }

    @Test
    public void activeAccountLogsInByItself() {
        accounts.addAccount(USERNAME, PASSWORD);
        accounts.setActiveAccount(USERNAME);

        // With an active account, StartupActivity routes to ConnectingActivity, which finishes
        // once logged in and then opens the fax list.
        ConnectingActivity connecting = next(launch(null));
        waitFor(connecting::isFinishing);
        assertTrue(next(connecting) instanceof FaxListActivity);
    }

    @Test
    public void authenticatedSessionOpensFaxList() {
        login(USERNAME, PASSWORD);
        // An already authenticated session goes straight to the fax list with no connecting step.
        assertTrue(launch(null) instanceof FaxListActivity);
    }

    @Test
    public void notificationAccountOpensItsListOrLogin() {
        Account account = accounts.addAccount(USERNAME, PASSWORD);
        accounts.setUUID(account, ANNA);
        Intent extras = new Intent().putExtra(StartupActivity.EXTRA_ACCOUNT_UUID, ANNA);

        // Without a session the account logs in by itself.
        Activity screen = launch(extras);
        // The screen shown is prefilled with the account's user name and has already started
        // ConnectingActivity.
        assertEquals(USERNAME, ((TextView) screen.findViewById(R.id.username)).getText().toString());
        assertEquals(ConnectingActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        login(USERNAME, PASSWORD);
        screen = launch(extras);
        assertTrue(screen instanceof FaxListActivity);
        // The id is passed on to the fax list in its intent.
        assertEquals(ANNA, screen.getIntent().getSerializableExtra(StartupActivity.EXTRA_ACCOUNT_UUID));

        // A random id matches no account, which gives a toast and then an empty login screen.
        screen = launch(new Intent().putExtra(StartupActivity.EXTRA_ACCOUNT_UUID, UUID.randomUUID()));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.account_not_found),
                ShadowToast.getTextOfLatestToast());
        assertTrue(screen instanceof LoginActivity);
        assertEquals("", ((TextView) screen.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void screenWithoutSessionRestartsTheApp() {
        // As on a device, an activity finished in onCreate is neither started nor resumed.
        Activity list = Robolectric.buildActivity(FaxListActivity.class).create().get();
        assertTrue(list.isFinishing());
        Intent restart = shadowOf(list).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());
        // Exactly these two flags, so the restart opens a new task and clears the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }
}
