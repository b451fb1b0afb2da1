package de.velvitra.android.session.model;

import de.velvitra.android.api.model.PhoneNumberDetails;
import de.velvitra.android.session.Session;

import java.util.Map;

import rx.Observable;

/**
 * The user's phone numbers, keyed by number, in the order the server sends them.
 */
public class PhoneNumberModel extends BaseModel<Map<String, PhoneNumberDetails>> {
    public PhoneNumberModel(Session session) {
        super(session);
    }

    @Override
    protected Observable<? extends Map<String, PhoneNumberDetails>> startRequest() {
        return getSession().getService().getPhoneNumbers();
    }
}
