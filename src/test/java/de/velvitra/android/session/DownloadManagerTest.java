/*
 * Exercises the session's DownloadManager against Robolectric's shadow of the system download
 * service. start must queue one system request whose title, destination file in a subfolder of the
 * public Downloads directory and source path on the server match the fax. find must follow the
 * state the system reports, and once the system forgets the id, fall back to the file on disk. A
 * second test checks that a file already in place is found with nothing queued, and that a type
 * other than fax is refused by both methods without queueing anything.
 */
package de.velvitra.android.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import de.velvitra.android.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

public class DownloadManagerTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final android.app.DownloadManager system =
            (android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

    /**
     * The uuid is the one the server holds for this user's fax with that description, so the
     * request points at real seeded data.
     */
    private DownloadManager.Request request(String title, String type) {
        DownloadManager.Request request = new DownloadManager.Request();
        request.uuid = server.findFax(USERNAME, title);
        request.title = title;
        request.type = type;
        return request;
    }

    /**
     * The per-app subfolder of the public Downloads directory, where the expected files are
     * placed.
     */
    private static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "velvitra");
    }

    @Test
    public void startQueuesTheServersPdfAndFindFollowsIt() throws Exception {
        DownloadManager downloads = login(USERNAME, PASSWORD).getDownloadManager();
        DownloadManager.Request request = request("Contract draft", "fax");
        // The file name the test expects: the description lowercased with hyphens for spaces, then
        // the uuid and ".pdf".
        String name = "contract-draft-" + request.uuid + ".pdf";

        downloads.start(app, request);

        long id;
        // An unfiltered query must show exactly one queued download, which proves start enqueued
        // once.
        try (Cursor cursor = system.query(new android.app.DownloadManager.Query())) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            id = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_ID));
        }
        // The shadow request exposes what start handed to enqueue, and it is also used to play the
        // system's part below.
        ShadowDownloadManager.ShadowRequest queued = shadowOf(shadowOf(system).getRequest(id));
        assertEquals("Contract draft", queued.getTitle().toString());
        assertEquals(Uri.fromFile(new File(folder(), name)), queued.getDestination());
        Uri source = queued.getUri();
        assertEquals("/api/fax/" + request.uuid + "/" + name, source.getPath());
        byte[] pdf;
        // Fetching the queued source from the running server proves the URL serves the fax,
        // checked by its first four bytes.
        try (InputStream in = new URL(source.toString()).openStream()) {
            pdf = in.readAllBytes();
        }
        assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));

        // The system's part: the download runs, then ends with the file in place.
        queued.setStatus(android.app.DownloadManager.STATUS_RUNNING);
        queued.setTotalSize(2000);
        // With a total of 2000 and 500 bytes done, find must report 500 * 100 / 2000 = 25 and not
        // finished.
        queued.setBytesSoFar(500);
        DownloadManager.DownloadInfo info = downloads.find(app, request);
        assertFalse(info.finished);
        assertEquals(Integer.valueOf(25), info.progress);

        // The real bytes are written here, so after the system forgets the download find can still
        // locate them on disk.
        Files.write(new File(folder(), name).toPath(), pdf);
        queued.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        // Once the status is successful, progress is 100 and the path and PDF type come from the
        // finished download.
        info = downloads.find(app, request);
        assertTrue(info.finished);
        assertEquals(Integer.valueOf(100), info.progress);
        assertEquals(Uri.fromFile(new File(folder(), name)), info.path);
        assertEquals("application/pdf", info.mimetype);

        // Once the system forgets the download, the file itself is found.
        system.remove(id);
        // With no system record left, finished is true and progress is null, which tells the
        // on-disk fallback apart from a system-reported 100.
        info = downloads.find(app, request);
        assertTrue(info.finished);
        assertNull(info.progress);
        assertArrayEquals(pdf, Files.readAllBytes(new File(info.path.getPath()).toPath()));
    }

    @Test
    public void fileAlreadyThereIsFoundAndUnknownTypesRefused() throws Exception {
        DownloadManager downloads = login(USERNAME, PASSWORD).getDownloadManager();
        DownloadManager.Request request = request("Offer Mueller GmbH", "fax");
        // Before any download or file exists, find returns null rather than an unfinished result.
        assertNull(downloads.find(app, request));

        // mkdirs returning true shows the folder did not exist yet, so the file written next is
        // the only thing find can see.
        assertTrue(folder().mkdirs());
        File file = new File(folder(), "offer-mueller-gmbh-" + request.uuid + ".pdf");
        Files.write(file.toPath(), new byte[]{'%', 'P', 'D', 'F'});
        // The file alone is enough: find reports it finished with its path and type, and nothing
        // is queued.
        DownloadManager.DownloadInfo info = downloads.find(app, request);
        assertTrue(info.finished);
        assertEquals(Uri.fromFile(file), info.path);
        assertEquals("application/pdf", info.mimetype);

        DownloadManager.Request report = request("Offer Mueller GmbH", "report");
        // Both start and find throw for the "report" type, and the count below shows no request
        // was queued by either.
        assertThrows(IllegalArgumentException.class, () -> downloads.start(app, report));
        assertThrows(IllegalArgumentException.class, () -> downloads.find(app, report));
        assertEquals(0, shadowOf(system).getRequestCount());
    }
}
