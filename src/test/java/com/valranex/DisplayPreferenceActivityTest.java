/*
 * Robolectric tests for DisplayPreferenceActivity's two preference fragments, driven by tapping
 * their list rows. The display reset must restore only display keys, and the up arrow must return
 * RESULT_OK so MainActivity reloads its game list. Each unit entry must start its own activity,
 * and the two layout entries pass the orientation as intent data. The unit reset must clear every
 * other key and also reset saved layouts, the pad alpha and the BIOS choice.
 */
package com.valranex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.*;
import android.support.v7.widget.RecyclerView;
import android.widget.*;

import com.matsuemulator.psxlite.R;
import com.valranex.video.InputConfig;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DisplayPreferenceActivityTest {

    /**
     * This is the app's default preference store, which the screens read and reset, so values
     * written here are what the taps act on.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Taps the row of the preference in the fragment's list, as a user does. */
    static void tap(Activity activity, int fragmentId, String key) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(fragmentId);
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        int position = 0;
        // The row is found by identity with the Preference object, so the key must belong to a
        // preference shown in that fragment's list.
        while (adapter.getItem(position) != preference)
            position++;
        // A click with a null view still goes through the list's item-click path. The idle then
        // runs any posted toast or activity start.
        list.performItemClick(null, position, adapter.getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity open() {
        return Robolectric.buildActivity(DisplayPreferenceActivity.class).setup().get();
    }

    @Test
    public void displayResetRestoresOnlyDisplayKeysAndUpReturnsOkToReloadedList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_preference);
        // The intent started from the main menu is reused both to build the settings activity and
        // to return its result later.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DisplayPreferenceActivity.class.getName(), started.getComponent().getClassName());
        // Three display keys and one unit key are set, so the reset must show which group it
        // clears.
        prefs.edit().putString("key_settings_display_view_type", "card").putBoolean("settings_display_show_box_art", true)
                .putString("list_layout_toolbar_key", "always_show").putString("list_region_key", "jap").commit();

        DisplayPreferenceActivity activity = Robolectric.buildActivity(DisplayPreferenceActivity.class, started).setup().get();
        assertEquals(activity.getString(R.string.settings_display), activity.getSupportActionBar().getTitle());
        tap(activity, R.id.fragment_display_preference, "settings_display_reset_key");

        // The display keys are back at their defaults ("simple_list", false, "auto_hide"), while
        // the unit key keeps "jap".
        assertEquals("simple_list", prefs.getString("key_settings_display_view_type", null));
        assertFalse(prefs.getBoolean("settings_display_show_box_art", true));
        assertEquals("auto_hide", prefs.getString("list_layout_toolbar_key", null));
        assertEquals("jap", prefs.getString("list_region_key", null));
        assertEquals(activity.getString(R.string.settings_other_reset_msg), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The ROM is added only after the settings screen was opened, so the list count of 1 shows
        // that receiving RESULT_OK reloaded the list.
        File rom = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.iso");
        rom.createNewFile();
        new SaveDataManager(main).addRom(rom);
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void unitEntriesOpenBiosSaveFolderControllersAndBothLayouts() {
        Activity activity = open();
        // Each row holds the key to tap, the class of the activity expected to start, and the
        // expected intent data: "portrait" or "landscape" for the layouts, null for the others.
        String[][] rows = {
                {"settings_core_bios_select_key", PsxFileSelectActivity.class.getName(), null},
                {"settings_other_save_data_path_select_key", SaveFolderSelectActivity.class.getName(), null},
                {"settings_input_ext_controller_key", ExtControllerSettingActivity.class.getName(), null},
                {"settings_layout_portrait_key", LayoutAdjustActivity.class.getName(), "portrait"},
                {"settings_layout_landscape_key", LayoutAdjustActivity.class.getName(), "landscape"}};
        for (String[] row : rows) {
            tap(activity, R.id.fragment_unit_preference, row[0]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(row[1], intent.getComponent().getClassName());
            assertEquals(row[2], intent.getDataString());
        }
    }

    @Test
    public void unitResetClearsAllButDisplayKeysAndResetsLayoutsPadAlphaAndBios() {
        SaveDataManager data = new SaveDataManager(RuntimeEnvironment.getApplication());
        // Stores a portrait rect for INPUT_A with edges 1, 2, 3 and 4. After the reset its left
        // edge must read -1, meaning no saved value.
        data.setVideoSettings(InputConfig.ScaleMode.INPUT_A, InputConfig.Orientation.PORTRAIT, true, 1, 1, 2, 3, 4, 1f);
        data.setBiosFile("/sdcard/scph1001.bin");
        // Unit keys, a non-setting key (LAST_PLAY_GAME) and one display key are set together.
        // Afterwards the unit keys hold their defaults ("auto", 100, true), LAST_PLAY_GAME is
        // gone, and "card" is kept.
        prefs.edit().putString("list_region_key", "jap").putInt("pref_vpad_alpha_key", 40)
                .putBoolean("checkbox_other_cheat_enable", false).putString("LAST_PLAY_GAME", "/x.iso")
                .putString("key_settings_display_view_type", "card").commit();
        Activity activity = open();

        tap(activity, R.id.fragment_unit_preference, "settings_other_reset_key");

        assertEquals("auto", prefs.getString("list_region_key", null));
        assertEquals(100, prefs.getInt("pref_vpad_alpha_key", -1));
        assertTrue(prefs.getBoolean("checkbox_other_cheat_enable", false));
        assertFalse(prefs.contains("LAST_PLAY_GAME"));
        assertEquals("card", prefs.getString("key_settings_display_view_type", null));
        assertEquals(-1, data.getVideoConfig(InputConfig.ScaleMode.INPUT_A, InputConfig.Orientation.PORTRAIT).left);
        // After the reset, the BIOS choice reads as "none".
        assertEquals("none", data.getBiosFile());
        assertEquals(activity.getString(R.string.settings_other_reset_msg), ShadowToast.getTextOfLatestToast());
    }
}
