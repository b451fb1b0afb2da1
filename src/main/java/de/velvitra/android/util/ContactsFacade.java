/*
 * Looks up which contact a phone number belongs to by querying the contacts provider's
 * phone-lookup filter, and wraps the first matching row as a Contact. lookupNumber returns null in
 * four cases: an empty number, a missing READ_CONTACTS grant, a null cursor or no matching row.
 * Contact keeps the raw contact id, number type and custom label private. It turns them on demand
 * into a bitmap, read through a ContentResolver, or into a localized type label. The column order
 * of PROJECTION is what lookupNumber's positional reads rely on.
 */
package de.velvitra.android.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;

/**
 * Finds the contact that a phone number belongs to, through the contacts provider. Without the
 * READ_CONTACTS permission no contact is found.
 */
public class ContactsFacade {
    /**
     * lookupNumber reads these columns by position 0 to 4, so reordering or inserting a column
     * here shifts every value read there.
     */
    private static final String[] PROJECTION = {
            PhoneLookup._ID,
            PhoneLookup.DISPLAY_NAME,
            PhoneLookup.TYPE,
            PhoneLookup.LABEL,
            PhoneLookup.PHOTO_URI
    };

    private final Context context;

    public ContactsFacade(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the number is empty, nothing matches or the permission is missing.
     */
    public Contact lookupNumber(String number) {
        if(TextUtils.isEmpty(number)) return null;
        // The grant is checked before any query, so a denied permission gives null instead of
        // reaching the provider.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return null;

        // Uri.encode escapes characters such as '+', '#' or spaces, so the whole number fits into
        // one path segment of the filter URI.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, PROJECTION, null, null, null);
        // A content resolver query can return null, which is treated like no match.
        if(cursor == null) return null;
        try {
            // Only the first row is used; when several contacts share the number, which one wins
            // depends on the provider's row order.
            if(!cursor.moveToFirst()) return null;
            // hasPhoto only records whether a photo URI exists; the photo itself is read later by
            // getPhoto.
            return new Contact(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), !cursor.isNull(4));
        } finally {
            // Also runs on the early null return for an empty cursor, so the cursor is closed on
            // every path.
            cursor.close();
        }
    }

    /**
     * name and hasPhoto are public for display, while id, type and label are reached only through
     * getPhoto and getType.
     */
    public static class Contact {
        public final String name;
        public final boolean hasPhoto;
        private final long id;
        private final int type;
        private final String label;

        Contact(long id, String name, int type, String label, boolean hasPhoto) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.label = label;
            this.hasPhoto = hasPhoto;
        }

        /**
         * The contact's photo, or null when it has none.
         */
        public Bitmap getPhoto(ContentResolver resolver) {
            // The looked-up _ID is combined with the Contacts table URI to address the contact
            // whose photo is opened below.
            Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contact);
            // A null stream means the contact has no photo, so null comes back without decoding.
            if(in == null) return null;
            try {
                // decodeStream can itself return null for data it cannot decode, so a non-null
                // stream does not guarantee a bitmap.
                return BitmapFactory.decodeStream(in);
            } finally {
                // Close failures are swallowed so they cannot replace the decoded bitmap or the
                // original exception.
                try {
                    in.close();
                } catch(IOException ignored) {
                }
            }
        }

        /**
         * Scales to exactly width by height, ignoring aspect ratio, with filtering on; for example
         * a 96x96 photo with 48, 48 gives 48x48, and a missing photo passes null through.
         */
        public Bitmap getScaledPhoto(ContentResolver resolver, int width, int height) {
            Bitmap photo = getPhoto(resolver);
            return photo != null ? Bitmap.createScaledBitmap(photo, width, height, true) : null;
        }

        /**
         * The label of the number's type, such as "Work fax", or the custom label.
         */
        public CharSequence getType(Context context) {
            // For the custom type the stored label is returned; for a built-in type the platform's
            // localized name for that type is used.
            return Phone.getTypeLabel(context.getResources(), type, label);
        }
    }
}
