/*
 * Request body holding from and to strings, both set by the constructor.
 */
package de.velvitra.android.api.model.requests;

public class SendFaxRequest {

    public String from;
    public String to;

    public SendFaxRequest(String from, String to) {
        this.from = from;
        this.to = to;
    }
}
