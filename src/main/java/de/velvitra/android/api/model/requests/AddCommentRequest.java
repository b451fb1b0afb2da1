/*
 * Request body holding one text field, set by the constructor.
 */
package de.velvitra.android.api.model.requests;

public class AddCommentRequest {
    public String text;

    public AddCommentRequest(String text) {
        this.text = text;
    }
}
