/*
 * Caches one object fetched by its UUID and type, using BaseModel's fetching, error handling and
 * retry behaviour.
 */
package de.velvitra.android.session.model;

import de.velvitra.android.api.model.BaseObject;
import de.velvitra.android.session.Session;

import java.util.UUID;

import rx.Observable;

public class ObjectModel extends BaseModel<BaseObject> {
    private final UUID uuid;
    private final String type;

    public ObjectModel(Session session, UUID uuid, String type) {
        super(session);
        this.uuid = uuid;
        this.type = type;
    }

    @Override
    protected Observable<? extends BaseObject> startRequest() {
        return getSession().getService().getObject(uuid, type);
    }
}
