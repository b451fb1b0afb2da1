package de.velvitra.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import de.velvitra.android.session.Session;
import de.velvitra.android.session.SessionManager;
import de.velvitra.android.ui.activities.StartupActivity;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * Base of the app's tests: the stand-in API server on the port that R.string.server names, with a
 * fresh seed for each test, and the steps a user takes from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String USERNAME = "anna";
    protected static final String PASSWORD = "anna1234";

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        // The process-wide session outlives a test in Robolectric's sandbox.
        Field session = SessionManager.class.getDeclaredField("session");
        session.setAccessible(true);
        session.set(null, null);
        // ButterKnife takes one click per frame and allows the next one from a message on the main
        // looper; Robolectric drops that message with the looper's queue at the end of a test.
        Field clicks = DebouncingOnClickListener.class.getDeclaredField("enabled");
        clicks.setAccessible(true);
        clicks.setBoolean(null, true);
        // A crash on the main thread, which ends the app on a device, fails the test.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> { throw new AssertionError(e); });
    }

    @After
    public void stopServer() {
        Session session = SessionManager.getSession();
        if (session != null) session.getEventManager().disable();
        server.stop();
    }

    /** Runs the main looper until the condition holds, while the network works on its threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs in as the app's login does, and waits for the authenticated session. */
    protected static Session login(String username, String password) {
        Session session = SessionManager.newSession(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getString(R.string.server), username, password);
        session.start();
        waitFor(() -> session.getState() != Session.State.INITIALIZING);
        return session;
    }

    /** Starts the app as the launcher does and returns the screen that StartupActivity opens. */
    protected static Activity launch(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (extras != null) intent.putExtras(extras);
        return next(Robolectric.buildActivity(StartupActivity.class, intent).setup().get());
    }

    /** Builds and shows the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
