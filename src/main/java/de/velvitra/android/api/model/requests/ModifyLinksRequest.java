/*
 * Request body with three lists, each initialised empty so callers can add without null checks.
 */
package de.velvitra.android.api.model.requests;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ModifyLinksRequest {
    public List<String> invitation = new ArrayList<>();
    public List<UUID> accept = new ArrayList<>();
    public List<UUID> delete = new ArrayList<>();
}
