/*
 * Registers a custom license with the licenses-dialog resolver once at process start, and logs a
 * warning whenever the system reports low memory.
 */
package de.velvitra.android;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import de.velvitra.android.util.MozillaLicense;
import de.psdev.licensesdialog.LicenseResolver;

public class Application extends MultiDexApplication {

    private static final String TAG = "acme-fax-android";

    @Override
    public void onCreate() {
        super.onCreate();
        LicenseResolver.registerLicense(new MozillaLicense());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "Warning: low memory");
    }
}
