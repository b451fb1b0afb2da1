/*
 * Bound service that returns the binder of a new authenticator, built from this service, on each
 * bind.
 */
package de.velvitra.android.accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new AccountAuthenticator(this).getIBinder();
    }
}
