package de.velvitra.android.session.model;

import de.velvitra.android.api.model.User;
import de.velvitra.android.session.Session;

import rx.Observable;

public class UserModel extends BaseModel<User> {
    public UserModel(Session session) {
        super(session);
    }

    @Override
    protected Observable<User> startRequest() {
        return getSession().getService().getUser();
    }
}
