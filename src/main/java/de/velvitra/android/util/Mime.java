package de.velvitra.android.util;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * MIME types of files, told by their extension.
 */
public class Mime {
    private Mime() {
    }

    /**
     * Returns null when the extension is missing or unknown.
     */
    public static String detect(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if(extension == null || extension.isEmpty()) return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }
}
