/*
 * Response holding two PushConfig values under the fcm and gcm keys.
 */
package de.velvitra.android.api.model.responses;

import de.velvitra.android.api.model.PushConfig;

public class PushConfigResponse extends Response {
    public PushConfig fcm;
    public PushConfig gcm;
}
