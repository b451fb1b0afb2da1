/*
 * Wraps the system DownloadManager. add turns a Request into a system request, enqueues it and,
 * when a callback is set, registers a one-shot receiver for that download's completion broadcast.
 * find queries the system by id and copies the local path, a MIME type guessed from it, the status
 * and the byte counts into a Download, which derives progress and finished from them. The
 * application context is held so the receiver registered in listen does not tie up the caller's
 * activity and can unregister from the same context.
 */
package de.velvitra.android.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import rx.functions.Action1;

/**
 * Queues downloads with the system's DownloadManager and reads back their state.
 */
public class DownloadManagerFacade {

    /**
     * A plain holder filled by the caller; add copies source, title and destination into the
     * system request.
     */
    public static class Request {
        public String title;
        public Uri source;
        public Uri destination;
        /**
         * Called with the download id once the system reports the download complete.
         */
        public Action1<Long> callback;
    }

    /**
     * status, bytes and total are set only by find and are read through progress() and finished().
     */
    public static class Download {
        public Uri path;
        public String mimetype;
        private int status;
        private long bytes;
        private long total;

        /**
         * A successful status gives 100 whatever the counts say; otherwise it is integer percent
         * in long arithmetic, so 500 of 2000 bytes gives 25, and an unknown or zero total gives 0.
         */
        public int progress() {
            if(finished()) return 100;
            return total > 0 ? (int) (bytes * 100 / total) : 0;
        }

        /**
         * Only the successful status counts, so failed, paused or pending downloads all read as
         * unfinished.
         */
        public boolean finished() {
            return status == DownloadManager.STATUS_SUCCESSFUL;
        }
    }

    private final Context context;
    private final DownloadManager manager;

    public DownloadManagerFacade(Context context) {
        // Receivers are registered on this context and unregistered from it in onReceive, so both
        // calls must use the same context object.
        this.context = context.getApplicationContext();
        this.manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public long add(Request request) {
        DownloadManager.Request download = new DownloadManager.Request(request.source)
                .setTitle(request.title)
                .setDestinationUri(request.destination);
        // The returned id is the handle for find and the value the completion receiver filters on.
        long id = manager.enqueue(download);
        if(request.callback != null) listen(id, request.callback);
        return id;
    }

    /**
     * Returns null when the system does not know the id (any more).
     */
    public Download find(long id) {
        // Filtering by id gives at most one row.
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        if(cursor == null) return null;
        try {
            // No row means the system no longer knows this id.
            if(!cursor.moveToFirst()) return null;

            Download download = new Download();
            String path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            // A null local URI leaves both path and mimetype null.
            download.path = path != null ? Uri.parse(path) : null;
            // The type is guessed from the file extension alone, so a path without a known
            // extension gives a null mimetype.
            download.mimetype = download.path != null ? Mime.detect(download.path) : null;
            download.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            download.bytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            // The system may report a total of -1 while the size is unknown, which progress()
            // treats like zero.
            download.total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            return download;
        } finally {
            cursor.close();
        }
    }

    /**
     * Each call registers its own receiver. The completion broadcast goes to every registered
     * receiver, and each one ignores ids that are not its own.
     */
    private void listen(long id, Action1<Long> callback) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // A broadcast without the id extra reads as -1 and is skipped like one for another
                // download.
                if(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                // Unregistering before the callback makes the receiver fire at most once, even if
                // the callback throws.
                context.unregisterReceiver(this);
                callback.call(id);
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The system's download provider sends this broadcast from another app.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The flag argument exists from API 33 on; older versions register without it, using
            // the plain two-argument form below.
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
