package de.velvitra.android.ui.activities.base;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.velvitra.android.R;
import de.velvitra.android.ui.misc.SessionHelper;
import de.velvitra.android.ui.misc.TransitionHelper;

/**
 * Session activity that shows one fragment below a toolbar with up navigation.
 * Subclasses create the fragment, which is added on first creation.
 */
public abstract class FragmentActivity extends SessionActivity {
    @BindView(R.id.toolbar) Toolbar toolbar;

    /**
     * Creates the fragment this activity shows.
     *
     * @return the created fragment
     */
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SessionHelper.needsRestart()) return;

        setContentView(R.layout.activity_fragment);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After a restore the fragment manager has already recreated the fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, createFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The fragments ask for permissions through this activity, so the answer goes on to the
     * fragment shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        TransitionHelper.onBackPressed(this);
    }
}
