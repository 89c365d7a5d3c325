package com.obretor.expressquery;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The Settings tab. The preferences land in the default SharedPreferences, where the code reads
 * them.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
