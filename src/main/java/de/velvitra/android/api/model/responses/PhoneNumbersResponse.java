/*
 * Response mapping the JSON phone object to PhoneNumberDetails keyed by string, keeping the order
 * read.
 */
package de.velvitra.android.api.model.responses;

import com.google.gson.annotations.SerializedName;

import de.velvitra.android.api.model.PhoneNumberDetails;

import java.util.LinkedHashMap;

public class PhoneNumbersResponse extends Response {
    @SerializedName("phone")
    public LinkedHashMap<String, PhoneNumberDetails> phoneNumbers;
}
