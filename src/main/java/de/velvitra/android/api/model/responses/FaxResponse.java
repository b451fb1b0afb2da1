/*
 * Response that wraps a single Fax object besides status and message.
 */
package de.velvitra.android.api.model.responses;

import de.velvitra.android.api.model.Fax;

public class FaxResponse extends Response {
    public Fax fax;
}
