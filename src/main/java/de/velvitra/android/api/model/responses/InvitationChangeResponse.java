/*
 * Response listing strings under the create key, alongside status and message.
 */
package de.velvitra.android.api.model.responses;

import java.util.List;

public class InvitationChangeResponse extends Response {
    public List<String> create;
}
