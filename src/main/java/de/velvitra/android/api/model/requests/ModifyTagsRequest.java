/*
 * Request body listing tag UUIDs to add and delete, both starting as empty lists.
 */
package de.velvitra.android.api.model.requests;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ModifyTagsRequest {
    public List<UUID> add = new ArrayList<>();
    public List<UUID> delete = new ArrayList<>();
}
