/*
 * Response with one UUID; toString shows it as CreateFaxResponse{uuid=...}.
 */
package de.velvitra.android.api.model.responses;

import java.util.UUID;

public class CreateFaxResponse extends Response {
    public UUID uuid;

    @Override
    public String toString() {
        return "CreateFaxResponse{" +
                "uuid=" + uuid +
                '}';
    }
}
