/*
 * Drives GameStartActivity, the per-game menu list, for a ROM file on Robolectric's external
 * storage: which rows are enabled, which screen each row starts with which extras, and how BIOS
 * checks, save-data deletion and a game's OK result are handled. Tests tap rows by position, idle
 * the main looper so dialogs show, and press dialog buttons; BIOS and save files are written at
 * the paths SaveDataManager reports. Row positions used here: 1 starts a new game, 2 starts from
 * the quick save, 4 to 6 delete memory cards, the quick save and all states, 8 opens cheats, 9 the
 * BIOS screen and 10 starts the BIOS.
 */
package com.valranex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.matsuemulator.psxlite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameStartActivityTest {
    private File rom;
    private SaveDataManager sdm;

    @Before
    public void setUp() throws Exception {
        // An empty cue file is enough as the ROM; its absolute path is what the screen shows and
        // passes on.
        rom = new File(Environment.getExternalStorageDirectory(), "games/crash.cue");
        rom.getParentFile().mkdirs();
        rom.createNewFile();
        sdm = new SaveDataManager(RuntimeEnvironment.getApplication());
    }

    static File write(File f, int size, boolean sony) throws Exception {
        f.getParentFile().mkdirs();
        byte[] b = new byte[size];
        // The tests treat a 512 KiB file carrying "Sony" at offset 264 as a BIOS that lets games
        // start, and the same file one byte shorter as the wrong size.
        if (sony) System.arraycopy("Sony".getBytes(), 0, b, 264, 4);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(b); }
        return f;
    }

    private GameStartActivity open() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GameStartActivity.class);
        // setup() brings the screen to resumed with its menu list filled.
        return Robolectric.buildActivity(GameStartActivity.class, i.putExtra("ROM_FILE", rom.getPath())).setup().get();
    }

    private static ListView menu(Activity a) { return a.findViewById(R.id.lv_menu); }

    private static void click(Activity a, int row) {
        // Taps by position; the idle then runs any dialog or start the tap posted.
        shadowOf(menu(a)).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap thumb(Activity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.game_thumbnail_image)).getDrawable()).getBitmap();
    }

    private void setBios(File f) throws Exception { sdm.setBiosFile(f.getPath()); }

    @Test
    public void startNewWithValidBiosLaunchesGame() throws Exception {
        setBios(write(new File(rom.getParent(), "scph1001.bin"), 512 * 1024, true));
        GameStartActivity a = open();

        assertEquals(rom.getAbsolutePath(), ((TextView) a.findViewById(R.id.game_file_name)).getText().toString());
        // Eleven rows, the first of which cannot be tapped.
        assertEquals(11, menu(a).getAdapter().getCount());
        assertFalse(menu(a).getAdapter().isEnabled(0));
        // no quick save: "Start from quick save" is greyed and cannot be tapped
        assertFalse(menu(a).getAdapter().isEnabled(2));
        TextView quick = (TextView) menu(a).getChildAt(2);
        assertEquals(a.getString(R.string.context_menu_item_start_game_quick), quick.getText().toString());
        assertEquals(Color.GRAY, quick.getCurrentTextColor());
        // a key other than back is left to the system (volume)
        assertFalse(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        click(a, 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(rom.getAbsolutePath(), next.getStringExtra("ROM_FILE"));
        assertTrue(next.getBooleanExtra("NEW_START", false));
        assertEquals("NORMAL", next.getStringExtra("MODE"));
        // Starting a game also stores its path as the last played game.
        assertEquals(rom.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(a).getString("LAST_PLAY_GAME", null));

        write(new File(sdm.getSaveFilePath(rom.getPath(), SaveDataManager.SaveDataType.KEY_STATE_SAVE_DATA, 0)), 8, false);
        // Once the quick-save file exists row 2 becomes tappable without reopening the screen, and
        // it resumes rather than starting new.
        assertTrue(menu(a).getAdapter().isEnabled(2));
        click(a, 2);
        assertFalse(shadowOf(a).getNextStartedActivity().getBooleanExtra("NEW_START", true));
    }

    @Test
    public void biosRulesForStarting() throws Exception {
        // wrong size: error dialog, stored BIOS reset to "none"; "Start anyway" launches, "Select BIOS" opens the BIOS screen
        setBios(write(new File(rom.getParent(), "scph1001.bin"), 512 * 1024 - 1, true));
        GameStartActivity a = open();
        click(a, 1);
        // The failed check resets the stored BIOS before any game starts.
        assertEquals("none", sdm.getBiosFile());
        assertNull(shadowOf(a).getNextStartedActivity());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("NORMAL", shadowOf(a).getNextStartedActivity().getStringExtra("MODE"));
        // With the BIOS now "none", starting again shows the same dialog.
        click(a, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PsxFileSelectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // BIOS mode "on": games start without a file, the BIOS itself does not
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("list_bios_hle_key", "on").commit();
        // With HLE "on" no dialog appears and the game starts; row 10, which starts the BIOS
        // itself, still shows the dialog.
        click(a, 1);
        assertEquals("NORMAL", shadowOf(a).getNextStartedActivity().getStringExtra("MODE"));
        click(a, 10);
        assertNull(shadowOf(a).getNextStartedActivity());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PsxFileSelectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removeEntriesDeleteSaveDataAndRefresh() throws Exception {
        String name = rom.getAbsolutePath();
        String card = sdm.getSaveFilePath(name, SaveDataManager.SaveDataType.KEY_MCD_DATA, 0);
        // Two memory cards named from the base path plus 1.mcr and 2.mcr, the quick save in slot 0
        // and a state in slot 3.
        File mcd1 = write(new File(card + "1.mcr"), 8, false), mcd2 = write(new File(card + "2.mcr"), 8, false);
        File quick = write(new File(sdm.getSaveFilePath(name, SaveDataManager.SaveDataType.KEY_STATE_SAVE_DATA, 0)), 8, false);
        File slot3 = write(new File(sdm.getSaveFilePath(name, SaveDataManager.SaveDataType.KEY_STATE_SAVE_DATA, 3)), 8, false);
        // A PNG named after the ROM with .jpg.state0, beside the quick save, is shown as the
        // thumbnail; its width of 7 tells it apart from the default image.
        File png = new File(quick.getParent(), rom.getName() + ".jpg.state0");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GameStartActivity a = open();
        assertEquals(7, thumb(a).getWidth());
        assertTrue(menu(a).getAdapter().isEnabled(2));

        click(a, 4);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(mcd1.exists() || mcd2.exists());
        // The toast names the cards by the base path with *.mcr.
        assertEquals(card + "*.mcr" + a.getString(R.string.string_delete_message), ShadowToast.getTextOfLatestToast());

        click(a, 5);
        press(DialogInterface.BUTTON_POSITIVE);
        // Deleting the quick save also removes its thumbnail file but not slot 3, resets the
        // thumbnail to R.drawable.noimage and disables rows 2 and 5.
        assertFalse(quick.exists() || png.exists());
        assertTrue(slot3.exists());
        assertEquals(quick.getPath() + a.getString(R.string.string_delete_message), ShadowToast.getTextOfLatestToast());
        assertEquals(BitmapFactory.decodeResource(a.getResources(), R.drawable.noimage).getWidth(), thumb(a).getWidth());
        assertFalse(menu(a).getAdapter().isEnabled(2));
        assertFalse(menu(a).getAdapter().isEnabled(5));

        click(a, 6);
        press(DialogInterface.BUTTON_POSITIVE);
        // Deleting all states also removes slot 3.
        assertFalse(slot3.exists());
        assertEquals(a.getString(R.string.string_delete_all_state_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cheatsBiosScreenAndStartBios() throws Exception {
        setBios(write(new File(rom.getParent(), "scph1001.bin"), 512 * 1024, true));
        GameStartActivity a = open();
        click(a, 8);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CheatActivity.class.getName(), next.getComponent().getClassName());
        // Cheats get the ROM path under ROM_FILE_PATH rather than ROM_FILE.
        assertEquals(rom.getAbsolutePath(), next.getStringExtra("ROM_FILE_PATH"));
        click(a, 9);
        assertEquals(PsxFileSelectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(a, 10);
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), next.getComponent().getClassName());
        // Row 10 starts the game screen in BIOS mode, still passing the ROM path.
        assertEquals("BIOS", next.getStringExtra("MODE"));
        assertEquals(rom.getAbsolutePath(), next.getStringExtra("ROM_FILE"));
    }

    @Test
    public void returningOkShowsInterstitialAndRatePrompt() throws Exception {
        // android-rate keeps its first context in a static singleton; drop one left by an earlier test
        java.lang.reflect.Field single = hotchemi.android.rate.AppRate.class.getDeclaredField("singleton");
        single.setAccessible(true);
        single.set(null, null);
        // android-rate's stored counters: installed long ago, launched often
        RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", 1).putInt("android_rate_launch_times", 20).commit();
        GameStartActivity a = open();
        click(a, 1);
        // No BIOS is set in this test, so starting shows the BIOS dialog, whose negative button
        // starts anyway.
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent game = shadowOf(a).getNextStartedActivity();
        // Handing RESULT_OK back from the game triggers the interstitial, which is logged as not
        // loaded yet in tests.
        shadowOf(a).receiveResult(game, Activity.RESULT_OK, new Intent());
        assertTrue(ShadowLog.getLogsForTag("GameStartActivity").stream().anyMatch(l -> l.msg.contains("not loaded yet")));
        // The rate prompt is not shown at once; it appears only after the looper runs a second
        // ahead.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Back and the action bar's home both finish the screen with RESULT_OK.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        GameStartActivity b = open();
        shadowOf(b).clickMenuItem(android.R.id.home);
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
    }
}
