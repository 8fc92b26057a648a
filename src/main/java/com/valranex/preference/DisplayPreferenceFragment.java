/*
 * Shows the display settings screen from one XML resource and handles its reset entry. A click on
 * the reset preference deletes every stored key that PreferenceKeys.isDisplayKey accepts,
 * re-applies the XML's defaults and shows a toast, while any other click goes to the framework.
 */
package com.valranex.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.matsuemulator.psxlite.R;

import java.util.Map;

public class DisplayPreferenceFragment extends PreferenceFragment {
    /**
     * Set in onCreate and read again by the reset handler, so a reset relies on onCreate having
     * run first.
     */
    private int preferenceXml;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceXml = R.xml.preference_display;
        addPreferencesFromResource(preferenceXml);
    }
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen pPreferenceScreen, Preference pPreference) {
        boolean result;
        String key = pPreference.getKey();
        // Preferences declared without a key give null here, hence the null check before equals.
        if (key != null && key.equals("settings_display_reset_key")) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(pPreference.getContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            Map<String, ?> prefsMap = sharedPref.getAll();
            if(prefsMap.size() > 0) {
                // Only the display settings are cleared here
                for (String pref : prefsMap.keySet()) {
                    if(PreferenceKeys.isDisplayKey(pref)) {
                        editor.remove(pref);
                    }
                }
                editor.apply();
            }
            // readAgain is true, so the XML defaults are read again; the display keys just removed
            // are absent and get their defaults back.
            PreferenceManager.setDefaultValues(pPreference.getContext(), preferenceXml, true);
            Toast.makeText(pPreference.getContext(), R.string.settings_other_reset_msg, Toast.LENGTH_LONG).show();
            // Returning true marks the click as handled, so the superclass handler is not called.
            result = true;
        } else {
            result = super.onPreferenceTreeClick(pPreferenceScreen, pPreference);
        }
        return result;
    }
}
