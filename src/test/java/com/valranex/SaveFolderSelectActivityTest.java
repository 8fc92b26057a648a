/*
 * Tests the save folder screen. When the stored folder does not exist, the screen shows the ROM
 * directory. A writable pick is stored, shown and used for save file paths, an unwritable pick is
 * refused with a toast, and reset restores the default. Folders are picked by calling the material
 * dialogs FolderChooserDialog directly, one row at a time, as a user tapping rows would.
 */
package com.valranex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.*;
import android.widget.*;

import com.afollestad.materialdialogs.*;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.matsuemulator.psxlite.R;
import com.valranex.utility.PlatformConfig;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SaveFolderSelectActivityTest {

    /** Opens the folder chooser with "select", walks through the named rows and presses choose. */
    private static void choose(SaveFolderSelectActivity activity, String... names) {
        activity.findViewById(R.id.button_user_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser is found by the fragment tag it is shown with. Each onSelection call enters
        // the row whose index in the dialog's items matches the name, and the positive button then
        // chooses the folder the dialog has reached.
        FolderChooserDialog chooser = (FolderChooserDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("optional-identifier");
        MaterialDialog dialog = (MaterialDialog) chooser.getDialog();
        for (String name : names)
            chooser.onSelection(dialog, null, dialog.getItems().indexOf(name), name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void writablePickIsStoredShownAndUsedUnwritableToastsResetShowsDefault() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String romDir = PlatformConfig.getRomDirectory();
        File saves = new File(romDir, "saves"), locked = new File(romDir, "locked");
        saves.mkdirs();
        // a file where the writable check makes its test folder: the folder counts as unwritable
        new File(locked, "permission_test").getParentFile().mkdirs();
        new File(locked, "permission_test").createNewFile();
        // A stored folder that does not exist, which the first assertion expects to be displayed
        // as the ROM directory.
        prefs.edit().putString("settings_other_save_data_path_key", "/gone/folder").commit();

        SaveFolderSelectActivity activity = Robolectric.buildActivity(SaveFolderSelectActivity.class).setup().get();
        TextView path = activity.findViewById(R.id.tv_save_folder_path);
        assertEquals(romDir, path.getText().toString());

        choose(activity, "saves");
        assertEquals(saves.getAbsolutePath(), prefs.getString("settings_other_save_data_path_key", null));
        assertEquals(saves.getAbsolutePath(), path.getText().toString());
        // With the pick stored, the memory card path for /roms/game.bin is worked out under it as
        // <saves>/save/game_mcd, using the ROM's base name.
        String card = new SaveDataManager(activity).getSaveFilePath("/roms/game.bin", SaveDataManager.SaveDataType.KEY_MCD_DATA, 0);
        assertEquals(saves.getAbsolutePath() + "/save/game_mcd", card);

        // After the first pick the chooser lists "saves", so "..." is entered to reach its parent
        // before entering "locked".
        choose(activity, "...", "locked");
        assertEquals(activity.getString(R.string.string_select_save_folder_no_writeable), ShadowToast.getTextOfLatestToast());
        // The refused pick leaves the earlier stored path in place.
        assertEquals(saves.getAbsolutePath(), prefs.getString("settings_other_save_data_path_key", null));

        activity.findViewById(R.id.button_reset_default).performClick();
        // Reset stores an empty string rather than removing the key, and the display falls back to
        // the ROM directory.
        assertEquals("", prefs.getString("settings_other_save_data_path_key", null));
        assertEquals(romDir, path.getText().toString());
    }
}
