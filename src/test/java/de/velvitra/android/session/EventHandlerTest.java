/*
 * Drives the session's EventHandler with events produced by changes made directly on the server.
 * Two tests go through the launched list screen, which the session's own event manager feeds.
 * There the list must follow faxes created, renamed and deleted elsewhere, and a session deleted
 * on the server must end the screen with a toast and a restart through StartupActivity to the
 * login screen. The other tests call showList first. It logs in and builds a handler of their own,
 * and it sets the session, user, handler and event cursor that deliver, handle, load and fax rely
 * on.
 */
package de.velvitra.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.velvitra.android.AppTest;
import de.velvitra.android.R;
import de.velvitra.android.api.ApiError;
import de.velvitra.android.api.EventConverter;
import de.velvitra.android.api.model.User;
import de.velvitra.android.session.model.ObjectListModel;
import de.velvitra.android.session.model.ObjectModel;
import de.velvitra.android.ui.activities.FaxListActivity;
import de.velvitra.android.ui.activities.LoginActivity;
import de.velvitra.android.ui.activities.StartupActivity;
import de.velvitra.android.ui.adapters.ObjectListAdapter;
import de.velvitra.android.util.Callback;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class EventHandlerTest extends AppTest {
    /**
     * Does nothing with outcomes; it only gives the models a subscriber while the tests read their
     * data directly.
     */
    private static final Callback<Object> IGNORE = new Callback<Object>() {
        @Override public void onSuccess(Object value) {}
        @Override public void onError(Throwable t) {}
    };

    private Session session;
    private User user;
    private EventHandler handler;
    /**
     * The server's event cursor, taken in showList and moved on by each deliver, so every event is
     * handed over once.
     */
    private int next;

    @Test
    public void changesElsewhereShowInTheOpenList() {
        login(USERNAME, PASSWORD);
        Activity screen = launch(null);
        // The user's seeded data holds ten faxes, which the open list must show before changes
        // start.
        waitFor(() -> titles(screen).size() == 10);

        server.call(USERNAME, "POST", "/api/fax", "{\"description\":\"From the web\"}");
        // A fax created elsewhere must appear at the top of the list.
        waitFor(() -> titles(screen).get(0).equals("From the web"));
        server.call(USERNAME, "POST", "/api/fax/" + fax("Order 1187"), "{\"description\":\"Order 1188\"}");
        // A rename elsewhere must change the title in place, at the fax's existing position.
        waitFor(() -> titles(screen).get(6).equals("Order 1188"));
        server.call(USERNAME, "DELETE", "/api/fax/" + fax("Contract draft"), null);
        waitFor(() -> !titles(screen).contains("Contract draft"));
        // One fax was created and one deleted, so the count is back at ten.
        assertEquals(10, titles(screen).size());
    }

    @Test
    public void droppedSessionRestartsThroughStartup() {
        Session session = login(USERNAME, PASSWORD);
        Activity screen = launch(null);
        waitFor(() -> titles(screen).size() == 10);

        // Deletes the session on the server through the API, blocking until the server answers.
        session.getService().getApi().deleteSession().toBlocking().single();
        // an event ends the waiting event request; the next one meets the dropped session
        server.call(USERNAME, "POST", "/api/fax", "{}");
        waitFor(screen::isFinishing);
        assertEquals(Session.State.ERRORED, session.getState());
        assertEquals(screen.getString(R.string.session_closed_toast), ShadowToast.getTextOfLatestToast());
        Intent restart = shadowOf(screen).peekNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());
        // The restart must use exactly the flags that start a fresh task with the old one cleared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        // Startup, finding no authenticated session, must route on to the login screen.
        assertTrue(next(next(screen)) instanceof LoginActivity);
    }

    @Test
    public void listEventsAddDropPatchOrReload() {
        ObjectListModel list = showList();
        // The uuid the server returns for the new fax is what the list must come to contain.
        UUID created = UUID.fromString(server.call(USERNAME, "POST", "/api/fax", "{}").get("uuid").getAsString());
        deliver();
        // Adding a fax to the list fetches it asynchronously, so the test waits instead of
        // asserting at once.
        waitFor(() -> list.contains(created));

        // a removed shown tag drops the fax at once; other tag changes patch a listed fax
        UUID order = fax("Order 1187"), offer = fax("Offer Mueller GmbH");
        // Removing the tag that the list filters on must drop the fax, while adding the unread tag
        // below must only patch the listed fax's tags.
        server.call(USERNAME, "POST", "/api/object/" + order + "/tag", "{\"delete\":[\"" + user.tagAll + "\"]}");
        server.call(USERNAME, "POST", "/api/object/" + offer + "/tag", "{\"add\":[\"" + user.tagUnread + "\"]}");
        deliver();
        // These checks run without waiting, because both effects must be applied while the events
        // are handled.
        assertFalse(list.contains(order));
        assertTrue(list.getData().get(offer).tags.contains(user.tagUnread));

        // a listed fax that can no longer be fetched reloads the list
        UUID tax = fax("Tax documents");
        server.call(USERNAME, "DELETE", "/api/fax/" + tax + "?purge=true", null);
        // The fax is purged before a convert event names it, so refetching the fax fails and the
        // list reloads instead.
        handle("{\"event\":\"fax_convert\",\"fax\":\"" + tax + "\",\"page_count\":1}");
        waitFor(() -> !list.contains(tax) && list.getData().size() == 10);
    }

    @Test
    public void deletesAndTrashPurges() {
        ObjectListModel list = showList();
        UUID price = fax("Price list 2025"), draft = fax("Contract draft");
        // Loads both faxes as object models first, so the test can see what happens to their
        // cached data.
        ObjectModel purged = load(price), moved = load(draft);
        server.call(USERNAME, "DELETE", "/api/fax/" + price + "?purge=true", null);
        server.call(USERNAME, "DELETE", "/api/fax/" + draft, null);
        deliver();
        // a tag change for a fax whose cached data is gone leaves it gone
        handle("{\"event\":\"object_tag\",\"type\":\"fax\",\"object\":\"" + price + "\",\"tag\":[],\"tag_delete\":[]}");
        assertNull(purged.getData());
        assertFalse(list.contains(price) || list.contains(draft));
        // A fax deleted without purging moves to the trash, so its refetched tags hold only the
        // trash tag.
        waitFor(() -> moved.getData().tags.equals(Collections.singletonList(user.tagTrash)));

        // a trash purge empties only a shown trash
        handle("{\"event\":\"trash_purge\"}");
        // A trash purge while the list shows the all tag changes nothing: ten faxes minus the two
        // deleted leaves eight.
        assertEquals(8, list.getData().size());
        list.setTagFilter(user.tagTrash);
        waitFor(() -> list.getData().keySet().equals(
                new HashSet<>(Arrays.asList(draft, fax("Old flyer")))));
        handle("{\"event\":\"trash_purge\"}");
        // With the trash shown, the purge empties the list and also clears the cached model of the
        // trashed fax.
        assertTrue(list.getData().isEmpty());
        assertNull(moved.getData());
    }

    @Test
    public void outOfSyncRefetchesAndOnlySessionErrorsEndTheSession() {
        ObjectListModel list = showList();
        UUID offer = fax("Offer Mueller GmbH");
        server.call(USERNAME, "POST", "/api/fax/" + offer, "{\"description\":\"Offer 2\"}");
        // Losing sync must refetch the list, so the description changed on the server without an
        // event shows up.
        handler.onEventsOutOfSync(session.getEventManager());
        waitFor(() -> list.getData().size() == 10 && "Offer 2".equals(list.getData().get(offer).description));

        EventManager manager = session.getEventManager();
        // Enabled first, so the disable caused by a session error below can be seen.
        manager.enable();
        handler.onError(manager, new IOException("offline"));
        handler.onError(manager, new ApiError("server-error"));
        assertTrue(manager.isEnabled());
        // A network failure and a general server error keep events running and the session
        // authenticated.
        assertEquals(Session.State.AUTHENTICATED, session.getState());
        // Only the "no-session" API error disables the event manager and moves the session to
        // ERRORED.
        handler.onError(manager, new ApiError("no-session"));
        assertFalse(manager.isEnabled());
        assertEquals(Session.State.ERRORED, session.getState());
    }

    /** Logs in, hands the session's models to a handler of its own and shows all faxes. */
    @SuppressWarnings("unchecked")
    private ObjectListModel showList() {
        session = login(USERNAME, PASSWORD);
        user = session.getModels().getUser().getData();
        handler = new EventHandler();
        handler.setSession(session);
        handler.setModels(session.getModels());
        // Starts the cursor at the server's next event after login, so deliver hands over only
        // events caused by the test.
        next = server.call(USERNAME, "GET", "/api/session", null).get("next_event").getAsInt();
        ObjectListModel list = session.getModels().getObjectList();
        // The raw Callback cast lets the Object-typed IGNORE subscribe to the list's typed
        // callback.
        list.subscribe((Callback) IGNORE);
        list.setTypeFilter("fax");
        // Filtering on the user's all tag shows every fax not in the trash, which the tests treat
        // as the ten seeded ones.
        list.setTagFilter(user.tagAll);
        waitFor(() -> list.getData().size() == 10);
        return list;
    }

    @SuppressWarnings("unchecked")
    private ObjectModel load(UUID uuid) {
        ObjectModel model = session.getModels().getObject(uuid, "fax");
        model.subscribe((Callback) IGNORE);
        // Waits until the model has fetched its data, so later checks see the effect of events and
        // not a pending first load.
        waitFor(model::hasData);
        return model;
    }

    /** Hands the user's events since the last call to the handler, as EventManager does. */
    private void deliver() {
        JsonObject reply = server.call(USERNAME, "GET", "/api/event?next=" + next, null);
        // Events are converted the same way the app converts the server's replies and passed in
        // server order.
        for (JsonElement event : reply.getAsJsonArray("event")) {
            handler.onEvent(session.getEventManager(), new EventConverter().convert(event));
        }
        // The reply's next value becomes the cursor for the following deliver.
        next = reply.get("next").getAsInt();
    }

    private void handle(String event) {
        // Hand-written events go through the same converter, so they reach the handler exactly
        // like server events.
        handler.onEvent(session.getEventManager(), new EventConverter().convert(JsonParser.parseString(event)));
    }

    private UUID fax(String description) {
        return server.findFax(USERNAME, description);
    }

    private static List<String> titles(Activity screen) {
        ObjectListAdapter adapter = (ObjectListAdapter) ((RecyclerView) screen.findViewById(R.id.listView)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Footer rows hold no object and are skipped, so the list holds only the fax titles as
            // the adapter shows them.
            if (!adapter.isFooter(i)) titles.add(adapter.getTitle(adapter.getObject(i)));
        }
        return titles;
    }
}
