/*
 * Hosts a FaxPreviewFragment, passing on the UUID that the starting intent carries under
 * EXTRA_UUID as the fragment's "uuid" argument.
 */
package de.velvitra.android.ui.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.velvitra.android.ui.activities.base.FragmentActivity;
import de.velvitra.android.ui.fragments.FaxPreviewFragment;

import java.util.UUID;

/**
 * Activity to host the preview fragment.
 */
public class FaxPreviewActivity extends FragmentActivity {
    //Extra to specify the fax's UUID
    //uses Serializable
    public static final String EXTRA_UUID = "uuid";

    @Override
    protected Fragment createFragment() {
        // Without the extra this is null, and the fragment gets a null UUID; any other
        // Serializable type fails the cast.
        UUID uuid = (UUID) getIntent().getSerializableExtra(EXTRA_UUID);

        Bundle args = new Bundle();
        args.putSerializable("uuid", uuid);

        Fragment fragment = new FaxPreviewFragment();
        fragment.setArguments(args);

        return fragment;
    }
}
