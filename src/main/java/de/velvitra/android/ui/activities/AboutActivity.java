package de.velvitra.android.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.psdev.licensesdialog.LicensesDialog;

import de.velvitra.android.BuildConfig;
import de.velvitra.android.R;
import de.velvitra.android.ui.misc.TransitionHelper;

/**
 * Activity that shows the app's version and the licenses of the libraries it uses.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView versionView = findViewById(R.id.about_version);
        versionView.setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));

        findViewById(R.id.about_licenses_button).setOnClickListener(view -> showLicenses());
    }

    /**
     * Shows the libraries listed in res/raw/notices.xml with their licenses.
     */
    private void showLicenses() {
        new LicensesDialog.Builder(this)
                .setNotices(R.raw.notices)
                .build()
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        TransitionHelper.onBackPressed(this);
    }
}
