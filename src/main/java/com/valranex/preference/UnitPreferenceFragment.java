/*
 * Shows the unit settings screen, whose XML resource PlatformConfig.getPreferenceResource picks,
 * and handles its reset entry. The reset deletes every stored key that PreferenceKeys.isDisplayKey
 * rejects and restores the XML defaults. It then resets video settings and the BIOS choice through
 * SaveDataManager, sets the save path to the empty string and shows a toast. A birthday date
 * picker and a personal-data reset sit behind comparisons of the literal platform tag with "WSC".
 */
package com.valranex.preference;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.DatePicker;
import android.widget.Toast;

import com.valranex.SaveDataManager;
import com.valranex.utility.PlatformConfig;
import com.matsuemulator.psxlite.R;
import com.pavelsikun.seekbarpreference.SeekBarPreference;

import java.util.Map;

public class UnitPreferenceFragment extends PreferenceFragment {
    private int preferenceXml;

    /**
     * Opens a date picker preset from the three stored birthday ints, with 1970, 1 and 1 used when
     * they are absent. On confirmation it writes year, month and day back under the same keys,
     * exactly as the picker reports them.
     */
    private void showBirthdayDialog(Preference pPreference) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pPreference.getContext());
        int year = prefs.getInt("settings_core_personal_data_birthday_year_key", 1970);
        int month = prefs.getInt("settings_core_personal_data_birthday_month_key", 1);
        int day = prefs.getInt("settings_core_personal_data_birthday_day_key", 1);
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // prefs is captured as final, so the listener, which runs later when the dialog is
                // confirmed, edits the same preferences.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("settings_core_personal_data_birthday_year_key", year);
                editor.putInt("settings_core_personal_data_birthday_month_key", month);
                editor.putInt("settings_core_personal_data_birthday_day_key", dayOfMonth);
                editor.apply();
            }
        };
        new DatePickerDialog(pPreference.getContext(), dateSetListener, year, month, day).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource id is kept in the field so the reset handler can re-apply the same XML's
        // defaults.
        preferenceXml = PlatformConfig.getPreferenceResource();
        addPreferencesFromResource(preferenceXml);
        if ("PSX".equals("WSC")) {
            Preference birthdayPref = findPreference("settings_core_personal_data_birthday_key");
            birthdayPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showBirthdayDialog(preference);
                    // Returning false leaves the click unconsumed, so the framework's own handling
                    // still runs after the dialog opens.
                    return false;
                }
            });
        }
    }
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen pPreferenceScreen, Preference pPreference) {
        boolean result;
        String key = pPreference.getKey();
        if (key != null && key.equals("settings_other_reset_key")) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(pPreference.getContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            Map<String, ?> prefsMap = sharedPref.getAll();
            if(prefsMap.size() > 0) {
                // Everything except the display settings is cleared here
                for (String pref : prefsMap.keySet()) {
                    if(!PreferenceKeys.isDisplayKey(pref)) {
                        editor.remove(pref);
                    }
                }
                editor.apply();
            }
            // Runs after the removals are applied, so every removed key that the XML defines is
            // absent and gets its default back.
            PreferenceManager.setDefaultValues(pPreference.getContext(), preferenceXml, true);
            SaveDataManager saveDataManager;
            saveDataManager = new SaveDataManager(pPreference.getContext());
            saveDataManager.resetVideoSettings();
            // The seek bar is looked up on this screen, so the XML in use must define
            // pref_vpad_alpha_key; findPreference gives null for a key it lacks.
            SeekBarPreference vpadAlphaPref = (SeekBarPreference) findPreference("pref_vpad_alpha_key");
            vpadAlphaPref.a(100);
            // The editor from the removal pass is reused. This put comes after setDefaultValues,
            // so the save-path key ends as the empty string whatever its XML default is.
            editor.putString("settings_other_save_data_path_key", "");
            editor.apply();
            if ("PSX".equals("WSC")) {
                editor.putString("settings_core_personal_data_name_key", "");
                editor.putString("list_settings_core_personal_data_sex_key", "");
                editor.putString("list_settings_core_personal_data_blood_key", "");
                editor.putInt("settings_core_personal_data_birthday_year_key", 1970);
                editor.putInt("settings_core_personal_data_birthday_month_key", 1);
                editor.putInt("settings_core_personal_data_birthday_day_key", 1);
                editor.apply();
            }
            // With the tag "PSX" the first comparison holds, so the BIOS setting is always set to
            // "none" here.
            if ("PSX".equals("PSX") || "PSX".equals("NES")) {
                saveDataManager.setBiosFile("none");
            }
            Toast.makeText(pPreference.getContext(), R.string.settings_other_reset_msg, Toast.LENGTH_LONG).show();
            // True marks the click as handled and keeps it from the superclass.
            result = true;
        } else {
            result = super.onPreferenceTreeClick(pPreferenceScreen, pPreference);
        }
        return result;
    }
}
