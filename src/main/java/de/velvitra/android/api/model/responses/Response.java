/*
 * Base response with status and message; checkStatus compares status to ok, and check throws
 * ApiError carrying the status when it differs.
 */
package de.velvitra.android.api.model.responses;

import de.velvitra.android.api.ApiError;

public class Response {
    public String status;
    public String message;

    public Response() {
    }

    public Response(String status) {
        this.status = status;
    }

    public Response(String status, String message) {
        this(status);
        this.message = message;
    }

    /**
     * A null status yields false, since the literal is the receiver of equals.
     */
    public boolean checkStatus() {
        return "ok".equals(this.status);
    }

    public void check() {
        if (!checkStatus()) {
            throw new ApiError(this.status);
        }
    }
}
