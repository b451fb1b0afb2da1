/*
 * Hosts a SettingsFragment with no arguments; no intent extras are read, so every launch gets the
 * same fragment.
 */
package de.velvitra.android.ui.activities;

import androidx.fragment.app.Fragment;

import de.velvitra.android.ui.activities.base.FragmentActivity;
import de.velvitra.android.ui.fragments.SettingsFragment;

/**
 * Activity to hold the settings fragment.
 */
public class SettingsActivity extends FragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new SettingsFragment();
    }
}
