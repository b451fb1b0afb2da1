/*
 * Exercises the session's Models against the test server: loading of user, numbers, tags, links
 * and comments, live patching from events, paged object lists, subscription bookkeeping and
 * failure handling. Each test logs in through AppTest, subscribes to models so they start loading,
 * and waits with waitFor for the asynchronous results. Retry timing is driven by idling the main
 * looper with advance, so backoff delays are measured in the looper's virtual time rather than
 * wall time. Events are fed straight into an EventHandler built by the test, bypassing the network
 * event stream.
 */
package de.velvitra.android.session.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.velvitra.android.AppTest;
import de.velvitra.android.api.EventConverter;
import de.velvitra.android.api.model.PhoneNumberDetails;
import de.velvitra.android.api.model.Tag;
import de.velvitra.android.api.model.User;
import de.velvitra.android.session.EventHandler;
import de.velvitra.android.session.Session;
import de.velvitra.android.util.Callback;

import com.google.gson.JsonParser;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class ModelsTest extends AppTest {

    /** Records what a model delivers. */
    static class Recorder<T> implements Callback<T> {
        final List<T> values = new ArrayList<>();
        final List<Throwable> errors = new ArrayList<>();
        @Override public void onSuccess(T value) { values.add(value); }
        @Override public void onError(Throwable t) { errors.add(t); }
    }

    /**
     * Runs main-looper tasks that fall due within the next millis of virtual time; a retry
     * scheduled 1000 ms ahead fires only once the idled time adds up to 1000.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Texts in the map's key order; the tests expect this order to be newest first, since a
     * comment added with the current time lands in front.
     */
    private static List<String> texts(CommentsModel comments) {
        return comments.getData().values().stream().map(c -> c.text).collect(Collectors.toList());
    }

    /** A time-based UUID, as the server's ids are. */
    private static UUID timeUuid(long millis) {
        long ts = millis * 10000 + 0x01B21DD213814000L;
        // The 60-bit ts is laid out as UUID version 1 requires: low 32 bits at the top of the
        // first long, the next 16 bits below them, then the version nibble 1 and the top 12 bits.
        // The second long sets the variant bits and is fixed, so two calls with the same millis
        // give equal UUIDs.
        return new UUID((ts & 0xFFFFFFFFL) << 32 | ((ts >>> 32) & 0xFFFFL) << 16 | 0x1000L | ((ts >>> 48) & 0x0FFFL),
                0x8000000000000001L);
    }

    @Test
    public void userNumbersTagsLinksAndCommentsLoadFromTheServer() {
        Models models = login(USERNAME, PASSWORD).getModels();
        Map<String, Object> loaded = new HashMap<>();
        // Subscriptions starts all five at once; the map fills as each model first delivers.
        Subscriptions subscriptions = new Subscriptions();
        subscriptions.add(models.getUser(), user -> loaded.put("user", user));
        subscriptions.add(models.getPhoneNumbers(), numbers -> loaded.put("numbers", numbers));
        subscriptions.add(models.getTags(), tags -> loaded.put("tags", tags));
        subscriptions.add(models.getLinks(), links -> loaded.put("links", links));
        UUID fax = server.findFax(USERNAME, "Contract draft");
        subscriptions.add(models.getComments(fax), comments -> loaded.put("comments", comments));
        subscriptions.start();
        // Comments may be delivered before all are loaded, so their completeness is waited for on
        // its own.
        waitFor(() -> loaded.size() == 5 && models.getComments(fax).isComplete());

        User user = models.getUser().getData();
        assertEquals("Anna Berger", user.displayName);
        assertTrue(models.getPhoneNumbers().getData().get("+493012345670").faxEnabled);
        assertFalse(models.getPhoneNumbers().getData().get("+493012345600").faxEnabled);
        assertEquals(3, models.getPhoneNumbers().getData().size());
        assertEquals(6, models.getTags().getData().size());
        // The user's tagTrash id is a key into the tags map.
        assertEquals("Trash", models.getTags().getData().get(user.tagTrash).label);
        assertEquals(List.of("Bernd Keller", "Clara Wolf"), models.getLinks().getData().values().stream()
                .map(u -> u.displayName).sorted().collect(Collectors.toList()));
        assertEquals(List.of("Signed version follows.", "Page 3 is fine.", "Please check page 3 before sending."),
                texts(models.getComments(fax)));
        // The first entry in key order, the newest comment, belongs to the user.
        assertEquals(user.uuid, models.getComments(fax).getData().firstEntry().getValue().owner);
    }

    @Test
    public void commentEventsPatchAndTagEventsRefetch() {
        Session session = login(USERNAME, PASSWORD);
        Models models = session.getModels();
        UUID fax = server.findFax(USERNAME, "Contract draft");
        CommentsModel comments = models.getComments(fax);
        // Subscribing is what starts both loads; the recorders' contents are not checked.
        comments.subscribe(new Recorder<>());
        models.getTags().subscribe(new Recorder<>());
        waitFor(() -> comments.isComplete() && models.getTags().hasData());
        // ids follow the map's order, so ids.get(0) is the newest comment and ids.get(2) the
        // oldest of the three.
        List<UUID> ids = new ArrayList<>(comments.getData().keySet());
        // A time-based id for now sorts ahead of every existing comment, putting its text first.
        UUID added = timeUuid(System.currentTimeMillis());

        // The handler is wired to the session and models by hand, so events reach it without the
        // event stream.
        EventHandler handler = new EventHandler();
        handler.setSession(session);
        handler.setModels(models);
        EventConverter converter = new EventConverter();
        String object = "\"object\":{\"object\":\"" + fax + "\",\"type\":\"fax\"}";
        for (String event : new String[]{
                "{\"id\":1,\"event\":\"comment_new\"," + object + ",\"comment\":\"" + added + "\",\"text\":\"Sent.\"}",
                "{\"id\":2,\"event\":\"comment_modify\"," + object + ",\"comment\":\"" + ids.get(0) + "\",\"text\":\"Signed.\"}",
                "{\"id\":3,\"event\":\"comment_delete\"," + object + ",\"comment\":\"" + ids.get(2) + "\"}"}) {
            // Comment events patch the loaded map directly; the assertion after the loop does not
            // wait, so these changes must be applied synchronously.
            handler.onEvent(session.getEventManager(), converter.convert(JsonParser.parseString(event)));
        }
        // Traced: the newest text becomes "Signed.", the oldest, "Please check page 3 before
        // sending.", is removed, and "Sent." goes in front of the untouched middle one.
        assertEquals(List.of("Sent.", "Signed.", "Page 3 is fine."), texts(comments));

        HashMap<UUID, Tag> tags = models.getTags().getData();
        // A tag event does not patch the map; it starts a refetch, so its label never appears.
        handler.onEvent(session.getEventManager(), converter.convert(JsonParser.parseString(
                "{\"id\":4,\"event\":\"tag_new\",\"tag\":\"" + UUID.randomUUID() + "\",\"label\":\"Taxes\"}")));
        assertTrue(models.getTags().isUpdating());
        waitFor(() -> !models.getTags().isUpdating());
        // The refetch replaces the map with a new instance holding the server's six tags, because
        // the event's tag exists only in the event.
        assertNotSame(tags, models.getTags().getData());
        assertEquals(6, models.getTags().getData().size());
    }

    @Test
    public void listsPageByTenNewestFirstUntilComplete() {
        Models models = login(USERNAME, PASSWORD).getModels();
        ObjectListModel list = models.getObjectList();
        list.subscribe(new Recorder<>());
        // Setting a filter is what starts loading the first chunk.
        list.setTagFilter(models.getUser().getData().tagAll);
        waitFor(() -> !list.hasRunningRequest());
        // Ten is the chunk size; the user has fourteen faxes, so the first chunk leaves the list
        // incomplete.
        assertEquals(10, list.getData().size());
        assertFalse(list.isComplete());

        // The second request returns the remaining four, fewer than ten, after which the list
        // reports complete.
        list.requestChunk();
        waitFor(() -> !list.hasRunningRequest());
        assertEquals(14, list.getData().size());
        assertTrue(list.isComplete());
        // Keys are time-based UUIDs, and their timestamps must fall in descending order.
        List<Long> times = list.getData().keySet().stream().map(UUID::timestamp).collect(Collectors.toList());
        List<Long> newestFirst = new ArrayList<>(times);
        newestFirst.sort((a, b) -> Long.compare(b, a));
        assertEquals(newestFirst, times);

        // A full update starts over from the first chunk.
        list.update();
        // update empties the data at once, before the first chunk comes back.
        assertEquals(0, list.getData().size());
        waitFor(() -> !list.hasRunningRequest());
        assertEquals(10, list.getData().size());
        assertFalse(list.isComplete());

        // A null filter clears the list and marks it complete without starting any request.
        list.setTagFilter(null);
        assertEquals(0, list.getData().size());
        assertTrue(list.isComplete());
        assertFalse(list.hasRunningRequest());
    }

    @Test
    public void subscriptionsDeliverEachModelVersionOnce() {
        Models models = login(USERNAME, PASSWORD).getModels();
        UserModel user = models.getUser();
        List<User> delivered = new ArrayList<>();
        ModelSubscription<User> subscription = new ModelSubscription<>(user, delivered::add);

        // A second start on a running subscription delivers nothing more.
        subscription.start();
        subscription.start();
        Recorder<User> other = new Recorder<>();
        user.subscribe(other);
        // Both subscribers receive the data the model already holds, once each.
        assertEquals(1, delivered.size());
        assertEquals(1, other.values.size());

        // notifyDataChanged redelivers the current data without loading.
        user.notifyDataChanged();
        assertEquals(2, delivered.size());

        // invalidate reloads from the server, so the delivered user is a new object.
        subscription.invalidate();
        waitFor(() -> !user.isUpdating());
        assertEquals(3, delivered.size());
        assertNotSame(delivered.get(1), delivered.get(2));

        subscription.cancel();
        user.unsubscribe(other);
        // After cancel and unsubscribe the model has no subscribers, so a change delivers nothing.
        user.notifyDataChanged();
        assertEquals(3, delivered.size());
        // Without subscribers a stale model waits for the next one.
        subscription.invalidate();
        // The model is only marked dirty; no request starts until a subscriber arrives.
        assertTrue(user.isDirty());
        assertFalse(user.isUpdating());
    }

    @Test
    public void failedLoadsRetryAfterGrowingBackoffAndSessionErrorsEndTheSession() {
        Session session = login(USERNAME, PASSWORD);
        PhoneNumberModel numbers = session.getModels().getPhoneNumbers();
        String address = session.getServiceManager().getServer();
        // Port 1 on the loopback address makes every request fail with a connection error.
        session.getServiceManager().setServer("http://127.0.0.1:1/");
        Recorder<Map<String, PhoneNumberDetails>> recorder = new Recorder<>();
        numbers.subscribe(recorder);
        // The first attempt fails right away and its error reaches the subscriber.
        waitFor(() -> recorder.errors.size() == 1);

        // The first retry is due 1000 ms after the failure: at 999 ms nothing runs, at 1000 it
        // does and fails again, and the next delay grows to 2000 ms.
        advance(999);
        assertFalse(numbers.isUpdating());
        advance(1);
        waitFor(() -> recorder.errors.size() == 2);
        advance(1999);
        assertFalse(numbers.isUpdating());
        // Restoring the address just before the 2000 ms retry lets the third attempt succeed.
        session.getServiceManager().setServer(address);
        advance(1);
        waitFor(() -> numbers.hasData());
        assertEquals(3, numbers.getData().size());
        // Connection failures leave the session authenticated.
        assertEquals(Session.State.AUTHENTICATED, session.getState());

        // The server no longer knows the session: no retry, the session ends.
        session.getService().getApi().deleteSession().toBlocking().single();
        TagsModel tags = session.getModels().getTags();
        Recorder<HashMap<UUID, Tag>> failed = new Recorder<>();
        tags.subscribe(failed);
        waitFor(() -> failed.errors.size() == 1);
        assertEquals(Session.State.ERRORED, session.getState());
        // The session error also removes the event listener, and 120000 ms of idling bring no
        // retry: the error count stays at one.
        assertFalse(session.getEventManager().hasListener());
        advance(120000);
        assertFalse(tags.isUpdating());
        assertEquals(1, failed.errors.size());
    }
}
