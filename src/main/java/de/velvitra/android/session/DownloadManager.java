/*
 * Keeps an in-memory map from object UUID to system download id for downloads started by this
 * instance. find first asks the system download manager about a mapped id, then falls back to a
 * file in the public Downloads subfolder. start and findOnExternalStorage build the same
 * "<slug>-<uuid>.pdf" name, so a finished file is still found after the map is lost. Only the type
 * "fax" is accepted; any other type throws IllegalArgumentException.
 */
package de.velvitra.android.session;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.github.slugify.Slugify;

import de.velvitra.android.api.DownloadService;
import de.velvitra.android.util.DownloadManagerFacade;
import de.velvitra.android.util.Mime;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Locates fax PDFs, either as tracked system downloads or as files already in the public
 * Downloads/velvitra folder, and starts new downloads.
 */
public class DownloadManager {
    private static final String TAG = DownloadManager.class.getName();

    /**
     * The uuid and type pick the file; the title is shown in the system download and, slugified,
     * starts the file name.
     */
    public static class Request {
        public UUID uuid;
        public String title;
        public String type;
    }

    /**
     * Results from external storage leave progress null and set finished to true; results from the
     * download manager carry progress while still running.
     */
    public static class DownloadInfo {
        public Uri path;
        public String mimetype;
        public Integer progress;
        public boolean finished;

        public DownloadInfo() {
            path = null;
            mimetype = null;
            progress = null;
            finished = false;
        }
    }

    private final DownloadService downloadService;
    private final Slugify slugify;
    /**
     * Filled only by start and never saved, so after a restart only external storage can locate
     * earlier files. A second start for the same UUID replaces the older id.
     */
    private Map<UUID, Long> downloads = new HashMap<>();

    public DownloadManager(DownloadService downloadService) {
        this.downloadService = downloadService;
        slugify = new Slugify();
    }

    /**
     * Returns null when neither source knows the object, which tells the caller to start a
     * download.
     */
    public DownloadInfo find(Context context, Request request) {
        DownloadInfo info;

        info = findInDownloadManager(context, request);
        if (info != null)
            return info;

        info = findOnExternalStorage(request);
        if (info != null)
            return info;

        return null;
    }

    /**
     * A mapped id the system no longer knows also gives null, so find falls through to the file
     * check.
     */
    public DownloadInfo findInDownloadManager(Context context, Request request) {
        Long id = downloads.get(request.uuid);
        if (id == null)
            return null;

        DownloadManagerFacade dm = new DownloadManagerFacade(context);
        DownloadManagerFacade.Download download = dm.find(id);
        if (download == null)
            return null;

        DownloadInfo info = new DownloadInfo();
        info.progress = download.progress();
        info.finished = download.finished();
        info.path = download.path;
        info.mimetype = download.mimetype;

        if (info.finished) {
            Log.d(TAG, request.uuid + " (" + request.title + ") found in download manager");
        } else {
            Log.d(TAG, info.progress + "% - Downloading " + request.uuid + " (" + request.title + ")");
        }

        return info;
    }

    public DownloadInfo findOnExternalStorage(Request request) {
        // With a slug "report" and a UUID u, the name becomes "report-u.pdf", the same one start
        // writes to.
        String title = slugify.slugify(request.title);

        String filename;
        if ("fax".equals(request.type)) {
            filename = String.format("%s-%s.pdf", title, request.uuid);
        } else {
            throw new IllegalArgumentException("Unknown/unsupported object type");
        }

        // Uses the plain folder getter, so a lookup never creates the directory.
        File file = new File(getDownloadFolder(), filename);

        if (!file.exists())
            return null;

        DownloadInfo info = new DownloadInfo();
        info.finished = true;
        info.path = Uri.fromFile(file);
        // The MIME type is detected from the file URI rather than assumed to be PDF.
        info.mimetype = Mime.detect(info.path);

        Log.d(TAG, request.uuid + " (" + request.title + ") found on external storage");
        return info;
    }

    /**
     * The file name doubles as the server-side name passed to getFaxUri and as the local
     * destination, which keeps later lookups in line with what was downloaded.
     */
    public void start(Context context, Request request) {
        DownloadManagerFacade.Request download = new DownloadManagerFacade.Request();
        download.title = request.title;

        String title = slugify.slugify(request.title);
        String filename;

        if ("fax".equals(request.type)) {
            filename = String.format("%s-%s.pdf", title, request.uuid);
            download.source = Uri.parse(downloadService.getFaxUri(request.uuid, filename));
            download.destination = Uri.fromFile(new File(getOrCreateDownloadFolder(), filename));
        } else {
            throw new IllegalArgumentException("Unknown/unsupported object type");
        }

        // The completion callback only logs; the map entry stays, and find learns completion by
        // asking the download manager again.
        download.callback = id -> Log.d(TAG, "Download with id " + id + " is complete");
        long id = new DownloadManagerFacade(context).add(download);

        Log.d(TAG, "Downloading " + filename + " with id " + id);
        // Recorded only after add returns, so a failing add leaves no stale entry.
        downloads.put(request.uuid, id);
    }

    private File getDownloadFolder() {
        // A fixed subfolder of the shared public Downloads directory, used by lookup and by
        // download alike.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(folder, "velvitra");
    }

    private File getOrCreateDownloadFolder() {
        File folder = getDownloadFolder();
        // The exists check comes first because mkdirs returns false for a folder that is already
        // there; any other false result throws IllegalStateException.
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                throw new IllegalStateException("folder could not be created");
            }
        }
        return folder;
    }
}
