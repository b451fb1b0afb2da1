/*
 * Response that adds one UUID field to the status and message.
 */
package de.velvitra.android.api.model.responses;

import java.util.UUID;

public class FaxSendResponse extends Response {

    public UUID uuid;
}
