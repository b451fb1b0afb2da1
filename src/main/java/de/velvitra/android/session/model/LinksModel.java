/*
 * Fetches the user's links and merges both lists in the reply into one map keyed by user id.
 */
package de.velvitra.android.session.model;

import de.velvitra.android.api.model.BasicUser;
import de.velvitra.android.session.Session;

import java.util.HashMap;
import java.util.UUID;

import rx.Observable;

public class LinksModel extends BaseModel<HashMap<UUID, BasicUser>> {
    public LinksModel(Session session) {
        super(session);
    }

    @Override
    protected Observable<HashMap<UUID,BasicUser>> startRequest() {
        return getSession().getService().getLinks().map(linksResponse -> {
            HashMap<UUID, BasicUser> map = new HashMap<>();
            map.putAll(linksResponse.knows);
            // Added second, so an id found in both lists keeps its links entry.
            map.putAll(linksResponse.links);
            return map;
        });
    }
}
