/*
 * Gson model holding push device tokens under the key device_tokens.
 */
package de.velvitra.android.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PushConfig {
    @SerializedName("device_tokens") public List<String> deviceTokens;
}
