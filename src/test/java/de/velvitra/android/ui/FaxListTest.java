/*
 * Drives FaxListActivity through its views against the test server's fourteen faxes: order,
 * styling and month headers in the list, paging on scroll, pull-to-refresh, search, folder
 * switching, navigation and creating a fax from a picked image. open logs in and waits for the
 * first chunk of ten; titles reads what the adapter holds, skipping footer rows, so assertions do
 * not depend on which rows are laid out. Toolbar menu items are triggered with select, and screens
 * the list starts are read back with previewOf. Server changes arrive either through the session's
 * events or, once the listener is cleared, only through a pull.
 */
package de.velvitra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.velvitra.android.AppTest;
import de.velvitra.android.R;
import de.velvitra.android.session.SessionManager;
import de.velvitra.android.ui.activities.FaxListActivity;
import de.velvitra.android.ui.activities.FaxPreviewActivity;
import de.velvitra.android.ui.activities.SettingsActivity;
import de.velvitra.android.ui.adapters.ObjectListAdapter;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class FaxListTest extends AppTest {

    @Test
    public void listsFaxesNewestFirstTenAtATime() {
        FaxListActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.listView);
        ObjectListAdapter adapter = adapter(screen);
        // Newest first; two entries are listed under a phone number in formatted form rather than
        // under a name.
        assertEquals(Arrays.asList("011 49 40 555123", "Offer Mueller GmbH", "Delivery note 4471", "Contract draft",
                "011 49 30 98765432", "Order 1187", "Price list 2025", "Appointment confirmation", "Tax documents",
                "Unnamed fax"), titles(screen));
        // Position 10 is a footer row, present while more faxes remain to load.
        assertTrue(adapter.isFooter(10));

        // unread and incoming, then read and outgoing
        TextView title = list.getChildAt(0).findViewById(android.R.id.text1);
        // Unread shows as a bold title.
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        assertEquals(R.drawable.ic_fax_incoming_dark_36dp, iconOf(list.getChildAt(0)));
        // The pattern matches only the end of the subtitle: the year, then the page count.
        assertTrue(((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString()
                .matches(".*2025, 2 pages"));
        title = list.getChildAt(1).findViewById(android.R.id.text1);
        // A read title may have no typeface set at all, so null also counts as normal.
        assertTrue(title.getTypeface() == null || title.getTypeface().getStyle() == Typeface.NORMAL);
        assertEquals(R.drawable.ic_fax_outgoing_dark_36dp, iconOf(list.getChildAt(1)));

        // June's four faxes under one header, May's under the next
        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(3));
        assertNotEquals(adapter.getHeaderId(3), adapter.getHeaderId(4));
        ObjectListAdapter.HeaderViewHolder header = adapter.onCreateHeaderViewHolder(list);
        // Binding the header for position 4 gives the month text shown above the first of May's
        // faxes.
        adapter.onBindHeaderViewHolder(header, 4);
        assertEquals("May, 2025", ((TextView) header.itemView).getText().toString());

        // Scrolling to the footer requests the next chunk; the footer disappears once the list is
        // complete.
        list.scrollToPosition(adapter.getItemCount() - 1);
        waitFor(() -> !adapter.hasFooter());
        // All fourteen faxes and no footer row.
        assertEquals(14, adapter.getItemCount());
        assertEquals("New year greetings", adapter.getTitle(adapter.getObject(13)));
    }

    @Test
    public void pullToRefreshReloadsAndEmptyListSaysSo() throws Exception {
        FaxListActivity screen = open();
        // The trash folder holds a single fax.
        select(screen, R.id.action_folder_trash);
        waitFor(() -> titles(screen).equals(Arrays.asList("Old flyer")));

        // Changes that no event brings show only after a pull.
        SessionManager.getSession().getEventManager().clearListener();
        // purge=true deletes the fax for good, unlike the plain DELETE in the folder test, which
        // moves it to the trash.
        server.call(USERNAME, "DELETE", "/api/fax/" + server.findFax(USERNAME, "Old flyer") + "?purge=true", null);
        pull(screen.findViewById(R.id.listViewSwipe));
        TextView empty = screen.findViewById(R.id.emptyView);
        waitFor(() -> empty.isShown());
        // An empty folder shows the filters message and hides the list.
        assertEquals(screen.getString(R.string.no_objects_matching_filters), empty.getText().toString());
        assertFalse(screen.findViewById(R.id.listView).isShown());
    }

    @Test
    public void searchNarrowsTheListUntilClosed() {
        FaxListActivity screen = open();
        TextView empty = screen.findViewById(R.id.emptyView);
        MenuItem search = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        // Expanding the menu item is what makes its SearchView available.
        search.expandActionView();
        SearchView field = (SearchView) search.getActionView();

        // Submitting runs the search; titles match regardless of case, and the next query shows
        // that a fax's number matches as well.
        field.setQuery("draft", true);
        waitFor(() -> titles(screen).equals(Arrays.asList("Contract draft", "Draft")));
        field.setQuery("+4989123456", true);
        waitFor(() -> titles(screen).equals(Arrays.asList("Offer Mueller GmbH")));
        // A search with no match gets its own empty text, distinct from the folder one.
        field.setQuery("nothing like this", true);
        waitFor(() -> empty.isShown());
        assertEquals(screen.getString(R.string.no_objects_matching_search), empty.getText().toString());

        // Collapsing drops the query: the ten newest return and the empty text reverts to the
        // filters message.
        search.collapseActionView();
        waitFor(() -> titles(screen).size() == 10);
        assertEquals(screen.getString(R.string.no_objects_matching_filters), empty.getText().toString());
    }

    @Test
    public void foldersShowTheirFaxes() {
        FaxListActivity screen = open();
        select(screen, R.id.action_folder_inbox);
        // The inbox's eight faxes fit in one chunk, so the footer goes away.
        waitFor(() -> titles(screen).size() == 8 && !adapter(screen).hasFooter());
        assertEquals("New year greetings", titles(screen).get(7));
        select(screen, R.id.action_folder_outbox);
        // Six outgoing faxes, with the oldest, Draft, last.
        waitFor(() -> titles(screen).size() == 6 && titles(screen).get(5).equals("Draft"));
        select(screen, R.id.action_folder_trash);
        waitFor(() -> titles(screen).equals(Arrays.asList("Old flyer")));

        // moved to the trash by another session of the user
        server.call(USERNAME, "DELETE", "/api/fax/" + server.findFax(USERNAME, "Order 1187"), null);
        // A plain DELETE moves the fax to the trash, and the server's event places it above Old
        // flyer without a pull.
        waitFor(() -> titles(screen).equals(Arrays.asList("Order 1187", "Old flyer")));

        select(screen, R.id.action_folder_all);
        // The all folder leaves out trashed faxes: with Order 1187 gone, Price list 2025 moves up
        // from seventh to sixth place.
        waitFor(() -> titles(screen).size() == 10 && titles(screen).get(5).equals("Price list 2025"));
    }

    @Test
    public void tapOpensPreviewAndToolbarOpensSettings() {
        FaxListActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.listView);
        // Row 1 is Offer Mueller GmbH, the second newest.
        list.getChildAt(1).performClick();
        assertEquals(server.findFax(USERNAME, "Offer Mueller GmbH"), previewOf(screen));

        select(screen, R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // a notification's fax, forwarded by StartupActivity
        UUID fax = server.findFax(USERNAME, "Contract draft");
        // Launching with a fax id opens that fax's preview straight away.
        Activity again = launch(new Intent().putExtra(FaxListActivity.EXTRA_OBJECT_UUID, fax));
        assertEquals(fax, previewOf(again));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void createFaxFromAnImage() throws Exception {
        FaxListActivity screen = open();
        // The create button opens the bottom sheet holding the create options.
        screen.findViewById(R.id.createButton).performClick();
        FrameLayout sheet = screen.findViewById(R.id.bottomsheet);
        assertTrue(sheet.findViewById(R.id.create_photo).isShown());
        sheet.findViewById(R.id.create_image).performClick();
        // Choosing an option closes the sheet, so its option views are gone.
        assertNull(sheet.findViewById(R.id.create_image));
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A white 400 by 600 picture with a line of text, saved as PNG in the cache dir, stands in
        // for the user's chosen image.
        Bitmap picture = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint();
        ink.setTextSize(40);
        canvas.drawText("Hello fax", 40, 100, ink);
        File file = new File(screen.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's result hands the file back as the intent's data URI.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // Creating the fax is asynchronous; the preview starts once the fax exists on the server.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        UUID fax = previewOf(screen);
        // One image must give a one-page fax.
        assertEquals(1, server.call(USERNAME, "GET", "/api/fax/" + fax, null)
                .getAsJsonObject("fax").get("page_count").getAsInt());
    }

    /** Logs in and starts the app, which opens the list; waits for its first ten faxes. */
    private FaxListActivity open() {
        login(USERNAME, PASSWORD);
        FaxListActivity screen = (FaxListActivity) launch(null);
        waitFor(() -> titles(screen).size() == 10);
        return screen;
    }

    private static ObjectListAdapter adapter(Activity screen) {
        return (ObjectListAdapter) ((RecyclerView) screen.findViewById(R.id.listView)).getAdapter();
    }

    /**
     * Footer rows are skipped, so the result holds only faxes the adapter has, laid out or not.
     */
    private static List<String> titles(Activity screen) {
        ObjectListAdapter adapter = adapter(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (!adapter.isFooter(i)) titles.add(adapter.getTitle(adapter.getObject(i)));
        }
        return titles;
    }

    /**
     * Resource id the row's icon drawable was created from, read through its shadow.
     */
    private static int iconOf(View row) {
        return shadowOf(((ImageView) row.findViewById(android.R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    /**
     * performIdentifierAction runs the item's handler just as a tap on it would.
     */
    private static void select(Activity screen, int item) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
    }

    private static UUID previewOf(Activity screen) {
        // Takes the next started intent off the queue, checks it opens the preview and returns its
        // fax id.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(FaxPreviewActivity.class.getName(), intent.getComponent().getClassName());
        return (UUID) intent.getSerializableExtra(FaxPreviewActivity.EXTRA_UUID);
    }

    /** Robolectric does not run the spinner's animation, at whose end the layout calls its listener. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // The listener is read from the private mListener field and called directly;
        // getDeclaredField throws NoSuchFieldException if the layout has no such field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
