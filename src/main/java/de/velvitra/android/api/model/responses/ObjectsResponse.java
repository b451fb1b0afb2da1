/*
 * Response whose JSON object map becomes GenericObject values keyed by UUID, in the order read.
 */
package de.velvitra.android.api.model.responses;

import com.google.gson.annotations.SerializedName;

import de.velvitra.android.api.model.GenericObject;

import java.util.LinkedHashMap;
import java.util.UUID;

public class ObjectsResponse extends Response {

    @SerializedName("object")
    public LinkedHashMap<UUID, GenericObject> objects;
}
