/*
 * Opens the fax sending screen for one fax UUID: createIntent stores the UUID as an extra, and
 * createFragment reads it back and hands it to a new FaxSendingFragment as its arguments.
 */
package de.velvitra.android.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.velvitra.android.ui.activities.base.FragmentActivity;
import de.velvitra.android.ui.fragments.FaxSendingFragment;

import java.util.UUID;

/**
 * Activity to host a FaxSendingFragment.
 */
public class FaxSendingActivity extends FragmentActivity {
    //Extra to pass the UUID
    public static final String EXTRA_UUID = "uuid";

    public static Intent createIntent(Context context, UUID uuid) {
        Intent intent = new Intent(context, FaxSendingActivity.class);
        intent.putExtra(EXTRA_UUID, uuid);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // This is null if the intent was built elsewhere without the extra, and the null is passed
        // on unchanged.
        UUID uuid = (UUID) getIntent().getSerializableExtra(EXTRA_UUID);

        Bundle args = new Bundle();
        args.putSerializable("uuid", uuid);

        FaxSendingFragment fragment = new FaxSendingFragment();
        fragment.setArguments(args);

        return fragment;
    }
}
