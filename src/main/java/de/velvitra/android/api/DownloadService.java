/*
 * Builds download URLs under the API base for fax documents, page images and reports. Each URL is
 * signed with a download id and a key derived from a UUID and the current session id. Both ids are
 * mutable fields set by callers, so setSessionId must be called before any URI is built. The base
 * URL is read from the endpoint again on every call.
 */
package de.velvitra.android.api;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import retrofit.BaseUrl;

public class DownloadService {

    private static final String TAG = DownloadService.class.getName();

    /**
     * Uses URL-safe, unpadded, single-line Base64, so the 16-byte MD5 digest encodes to exactly 22
     * characters that fit in a query parameter.
     */
    private static final int BASE64_FLAGS = Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE;

    private final BaseUrl endpoint;
    private String sessionId;
    private String downloadId;

    public DownloadService(BaseUrl endpoint) {
        this.endpoint = endpoint;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }

    public String getFaxUri(UUID faxUuid, String filename) {
        // Gives base/api/fax/<fax uuid>/<filename>?did=…&dkey=…
        return endpoint.url().newBuilder()
                .addPathSegment("api").addPathSegment("fax")
                .addPathSegment(faxUuid.toString())
                .addPathSegment(filename)
                .addQueryParameter("did", downloadId)
                .addQueryParameter("dkey", generateKey(faxUuid))
                .toString();
    }

    /**
     * For page 3, the path ends in /api/fax/<uuid>/3/<uuid>-3.png, and the key is still derived
     * from the fax UUID.
     */
    public String getFaxPageUri(UUID faxUuid, int page) {
        String filename = String.format("%s-%s.png", faxUuid, page);
        return endpoint.url().newBuilder()
                .addPathSegment("api").addPathSegment("fax")
                .addPathSegment(faxUuid.toString())
                .addPathSegment(String.valueOf(page))
                .addPathSegment(filename)
                .addQueryParameter("did", downloadId)
                .addQueryParameter("dkey", generateKey(faxUuid))
                .toString();
    }

    /**
     * Unlike the fax URLs, this key is derived from the report UUID rather than the fax UUID.
     */
    public String getFaxReportURI(UUID faxUuid, UUID reportUuid) {
        String filename = String.format("%s.pdf", reportUuid);
        return endpoint.url().newBuilder()
                .addPathSegment("api").addPathSegment("fax")
                .addPathSegment(faxUuid.toString())
                .addPathSegment("report")
                .addPathSegment(reportUuid.toString())
                .addPathSegment(filename)
                .addQueryParameter("did", downloadId)
                .addQueryParameter("dkey", generateKey(reportUuid))
                .toString();
    }

    /**
     * Hashes the UUID's string form followed by the session id, both as default-charset bytes. A
     * null session id throws NullPointerException, and if MD5 is unavailable the method logs and
     * returns null.
     */
    private String generateKey(UUID uuid) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(uuid.toString().getBytes());
            digest.update(sessionId.getBytes());
            return Base64.encodeToString(digest.digest(), BASE64_FLAGS);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "MD5 algorithm missing! ", e);
            return null;
        }
    }
}
