/*
 * Request body with just a description string, set directly by callers.
 */
package de.velvitra.android.api.model.requests;

public class ModifyFaxRequest {

    public String description;
}
