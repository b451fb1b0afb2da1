/*
 * Reads the email addresses of the device owner's profile through a CursorLoader and emits them as
 * one list. Subscribing starts loader 0 on the activity's LoaderManager. When the cursor arrives,
 * the callbacks emit the addresses, primary ones first, and then complete. A loader reset does
 * nothing.
 */
package de.velvitra.android.accounts;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public final class AndroidProfile {

    private AndroidProfile() {
    }

    public static Observable<List<String>> listEmailAddresses(Activity activity) {
        // Loader id 0 is fixed. Subscribing only starts the load, and unsubscribing does not stop
        // it.
        return Observable.create(subscriber -> activity.getLoaderManager()
                .initLoader(0, null, new RxCallbacks(activity, subscriber)));
    }

    private static class RxCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Queries the data rows under the profile contact; the selection below limits them to
         * email rows.
         */
        private static final Uri URI = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        private static final String[] PROJECTION = new String[]
                {ContactsContract.Contacts.Data.DATA1, ContactsContract.Contacts.Data.IS_PRIMARY};
        private static final String SELECTION = ContactsContract.Contacts.Data.MIMETYPE + " = ?";
        private static final String[] SELECTION_ARGS = new String[]
                {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
        /**
         * Sorts the primary address first, so element 0 of the emitted list is the preferred
         * address.
         */
        private static final String SORT_ORDER = ContactsContract.Contacts.Data.IS_PRIMARY + " DESC";
        private static final int ADDRESS = 0;

        private final Activity activity;
        private final Subscriber<? super List<String>> subscriber;

        public RxCallbacks(Activity activity, Subscriber<? super List<String>> subscriber) {
            this.activity = activity;
            this.subscriber = subscriber;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            //noinspection ConstantConditions
            return new CursorLoader(activity, URI, PROJECTION, SELECTION, SELECTION_ARGS, SORT_ORDER);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            List<String> emailAddresses = new ArrayList<>();
            // Walks every row. An empty cursor gives an empty list, which is still emitted before
            // completion.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                emailAddresses.add(cursor.getString(ADDRESS));
            }
            subscriber.onNext(emailAddresses);
            subscriber.onCompleted();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }
}
