/*
 * Checks the app's account authenticator the way the system reaches it. The test resolves the
 * service through the authenticator bind intent and reads the account type from its metadata XML.
 * It then binds the service in process and calls addAccount through the binder interface. The
 * bundle handed to the response must carry an intent, and built as LoginActivity that intent must
 * show the login button.
 */
package de.velvitra.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import de.velvitra.android.R;
import de.velvitra.android.ui.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorTest {

    /** The system finds the app's authenticator by its account type and asks it to add an account. */
    @Test
    public void addingAnAccountOpensTheLoginScreen() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA);
        // Exactly one service in the package must answer the authenticator bind action, or the
        // system could not pick it.
        assertEquals(1, services.size());
        XmlResourceParser xml = services.get(0).serviceInfo.loadXmlMetaData(app.getPackageManager(),
                AccountManager.AUTHENTICATOR_META_DATA_NAME);
        while (xml.next() != XmlPullParser.START_TAG) ;
        // The attribute must be a resource reference. Otherwise the default 0 comes back and
        // getString(0) throws instead of comparing.
        assertEquals(app.getString(R.string.account_type),
                app.getString(xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountType", 0)));

        // The framework's authenticator binder checks callers for this permission before it runs
        // addAccount.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        AuthenticationService service = Robolectric.buildService(AuthenticationService.class, bind).create().get();
        // A one-element array lets the anonymous response store its result. The binder is local,
        // so the call completes before the next line reads it.
        Bundle[] result = new Bundle[1];
        IAccountAuthenticator.Stub.asInterface(service.onBind(bind)).addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) { result[0] = value; }
            @Override public void onRequestContinued() { }
            // Any error reported through the response fails the test with the authenticator's
            // message.
            @Override public void onError(int code, String message) { throw new AssertionError(message); }
        }, app.getString(R.string.account_type), null, null, new Bundle());

        // The authenticator answers with an intent to show, not with an account, so the key must
        // hold it.
        Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertNotNull(intent);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertTrue(login.findViewById(R.id.login_button).isShown());
    }
}
