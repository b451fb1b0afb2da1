package de.velvitra.android.session.model;

import de.velvitra.android.api.model.Tag;
import de.velvitra.android.session.Session;

import java.util.HashMap;
import java.util.UUID;

import rx.Observable;

public class TagsModel extends BaseModel<HashMap<UUID, Tag>> {
    public TagsModel(Session session) {
        super(session);
    }

    @Override
    protected Observable<HashMap<UUID, Tag>> startRequest() {
        return getSession().getService().getTags();
    }
}
