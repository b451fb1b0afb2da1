/*
 * Push configuration request: the constructor sets action and token, system defaults to fcm, and
 * deviceToken serialises as device_token.
 */
package de.velvitra.android.api.model.requests;

import com.google.gson.annotations.SerializedName;

public class ModifyPushConfigRequest {
    public String action;

    public String system = "fcm";
    @SerializedName("device_token")
    public String deviceToken;

    public ModifyPushConfigRequest(String action, String deviceToken) {
        this.action = action;
        this.deviceToken = deviceToken;
    }
}
