/*
 * Request body with a description; the static withDescription factory builds one with that field
 * set.
 */
package de.velvitra.android.api.model.requests;

public class CreateFaxRequest {

    public String description;


    public static CreateFaxRequest withDescription(String description) {
        CreateFaxRequest request = new CreateFaxRequest();
        request.description = description;
        return request;
    }
}
