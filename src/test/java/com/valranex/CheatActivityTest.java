/*
 * Robolectric tests that drive CheatActivity through its menu, its add and edit dialogs, its list
 * rows and its long-press menu. Most checks rebuild the activity, so a change only passes if it
 * was saved to the cheat file and read back. CheatManager's code rules are tested directly. The
 * last test covers the game screen, SecondActivity: it must give the engine shadow the lines of
 * each enabled cheat when the game starts, when the cheat screen returns, and after a reset.
 */
package com.valranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.matsuemulator.psxlite.R;
import com.valranex.cheat.CheatManager;
import com.valranex.utility.PlatformConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import emucore.ShadowEmuEngine;

@RunWith(RobolectricTestRunner.class)
public class CheatActivityTest {
    /**
     * Saved multi-line codes come back joined with the platform separator, so the expected strings
     * use it instead of a fixed "\n".
     */
    private static final String NL = System.getProperty("line.separator");
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private String rom;
    private ActivityController<SecondActivity> game;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the cheats the engine shadow collected, so an earlier test's list can't show up
        // in coreCheats.
        ShadowEmuEngine.reset();
        File f = tmp.newFile("game.bin");
        Files.write(f.toPath(), new byte[4096]);
        rom = f.getPath();
    }

    @After
    public void tearDown() {
        // Only the game-screen test sets game, so the other tests have nothing to take down.
        if (game != null) {
            game.pause().stop().destroy();
        }
    }

    private String cheatFile() {
        // Slot 0 of the cheat save type for this ROM, which is the file the activity writes; the
        // first test checks that it is non-empty after one add.
        return new SaveDataManager(app).getSaveFilePath(rom, SaveDataManager.SaveDataType.KEY_CHEAT_DATA, 0);
    }

    private CheatActivity open() {
        Intent intent = new Intent(app, CheatActivity.class).putExtra("ROM_FILE_PATH", rom);
        // setup runs the activity up to resumed. Each call makes a new instance, so anything a
        // fresh one shows must have been loaded from storage.
        return Robolectric.buildActivity(CheatActivity.class, intent).setup().get();
    }

    private static AlertDialog addDialog(CheatActivity a) {
        shadowOf(a).clickMenuItem(R.id.action_add);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types name (null: as shown) and code into the edit dialog, presses OK. */
    private static void submit(AlertDialog dialog, String name, String code) {
        if (name != null) {
            // The dialog's child 1 is the name field and child 3 is the code field. Passing a null
            // name keeps the default "New cheat" text.
            field(dialog, 1).setText(name);
        }
        field(dialog, 3).setText(code);
        // Idling the main looper lets the click's work finish, such as the toast, the dialog
        // closing and the list update, before the caller checks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static EditText field(AlertDialog dialog, int child) {
        return (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(child);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(CheatActivity a) {
        ListView lv = a.findViewById(R.id.lv_cheat);
        // populateItems lays out the rows. Without it, getChildAt finds no children.
        shadowOf(lv).populateItems();
        return lv;
    }

    private static List<String> rows(CheatActivity a) {
        ListView lv = list(a);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            // Each row becomes "name|code|on" or "name|code|off", which keeps the assertions to
            // one string per cheat.
            rows.add(((TextView) row.findViewById(R.id.tv_cheat_name)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.tv_cheat_code)).getText() + "|"
                    + (((Switch) row.findViewById(R.id.sw_cheat_active)).isChecked() ? "on" : "off"));
        }
        return rows;
    }

    /** Context menu entry 0: edit, 1: delete. */
    private static void longPress(CheatActivity a, int position, int entry) {
        // Idling after the long click lets the menu dialog show before it is clicked. Idling after
        // the choice lets the edit or delete finish before rows are read.
        list(a).getChildAt(position).performLongClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        idle();
    }

    private static List<String> coreCheats() {
        return ShadowEmuEngine.cheats();
    }

    @Test
    public void cheatsSurviveRestartWithMultiLineCode() {
        // The lowercase, newline-split input must come back from a new activity upper-cased and
        // joined with NL, with its switch on.
        submit(addDialog(open()), "Max HP", "8009c6e4 03e7\n8009C6E6 03E7");

        assertTrue(new File(cheatFile()).length() > 0);
        assertEquals(Arrays.asList("Max HP|8009C6E4 03E7" + NL + "8009C6E6 03E7|on"), rows(open()));
    }

    @Test
    public void addKeepsDialogOpenOnRejectedCodeAndAddsAcceptedSwitchedOn() {
        CheatActivity a = open();
        AlertDialog dialog = addDialog(a);
        assertEquals(a.getString(R.string.action_cheat_name_new), field(dialog, 1).getText().toString());

        // A line with an address but no value is rejected: a toast appears, the dialog stays open
        // and no row is added.
        submit(dialog, null, "8009C6E4");
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.action_cheat_add_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(a).size());

        submit(dialog, null, "8009C6E4 03E7");
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("New cheat|8009C6E4 03E7|on"), rows(a));
    }

    @Test
    public void editKeepsSwitchDeleteRemovesTapFlipsAndEachIsSaved() {
        CheatActivity a = open();
        submit(addDialog(a), "One", "80000000 0001");
        submit(addDialog(a), "Two", "80000002 0002");

        // Tapping row 1 turns "Two" off. The check uses a fresh activity, so the change must have
        // been saved.
        list(a).performItemClick(list(a).getChildAt(1), 1, 1);
        assertEquals(Arrays.asList("One|80000000 0001|on", "Two|80000002 0002|off"), rows(open()));

        // Entry 0 opens the edit dialog filled with the code. After saving, the new name and code
        // appear, and the switch is still off.
        longPress(a, 1, 0);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("80000002 0002", field(edit, 3).getText().toString());
        submit(edit, "Two b", "80000002 00FF");
        assertEquals(Arrays.asList("One|80000000 0001|on", "Two b|80000002 00FF|off"), rows(open()));

        // Entry 1 deletes "One". The same single row shows in both the open and a reopened
        // activity.
        longPress(a, 0, 1);
        assertEquals(Arrays.asList("Two b|80000002 00FF|off"), rows(a));
        assertEquals(rows(a), rows(open()));
    }

    @Test
    public void codeRulesEnabledFilterInactiveManagerAndBadFile() throws Exception {
        CheatManager m = new CheatManager(app, rom);
        m.setActive(true);
        assertFalse(m.add("x", "80000000 0001\nzz", true, 0, CheatManager.CheatMode.USER_ADD));
        assertFalse(m.add("x", " \n", true, 0, CheatManager.CheatMode.USER_ADD));
        assertTrue(m.add("a", "80000000 0001\n\n 80000002 0002", false, 0, CheatManager.CheatMode.USER_ADD));
        assertTrue(m.add("b", "80000004 0003", true, 0, CheatManager.CheatMode.USER_ADD));
        CheatManager game = new CheatManager(app, rom);
        // load(true) keeps only enabled cheats, here "b". load(false) loads all of them in the
        // order they were added.
        game.load(true);
        assertEquals(Arrays.asList("b"), game.names);
        game.load(false);
        assertEquals(Arrays.asList("80000000 0001" + NL + "80000002 0002", "80000004 0003"), game.codes);
        game.setEnabled(0, true); // not active (the game screen's): writes nothing
        game.load(true);
        assertEquals(Arrays.asList("b"), game.names);

        // A file that isn't valid gives an empty list rather than an error.
        Files.write(new File(cheatFile()).toPath(), "{broken".getBytes());
        assertEquals(0, rows(open()).size());
    }

    @Test
    public void helpFromMenuAndDialogShowsPlatformHelp() {
        CheatActivity a = open();
        // The menu's help item and the add dialog's neutral button must both show the message that
        // PlatformConfig picks.
        String help = a.getString(PlatformConfig.getCheatHelpMessage());
        shadowOf(a).clickMenuItem(R.id.action_help);
        assertEquals(help, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        addDialog(a).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(help, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void backAndUpReturnOk() {
        CheatActivity a = open();
        // Both the up arrow and the back key finish with RESULT_OK.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        CheatActivity b = open();
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
    }

    @Test
    public void gameScreenHandsEnabledCheatsToCoreAtStartResetAndReturn() {
        CheatManager cheats = new CheatManager(app, rom);
        cheats.setActive(true);
        // "a" is enabled and has two lines; "b" is disabled. Both are saved before the game screen
        // starts.
        cheats.add("a", "80000000 0001\n80000002 0002", true, 0, CheatManager.CheatMode.USER_ADD);
        cheats.add("b", "80000004 0003", false, 0, CheatManager.CheatMode.USER_ADD);

        Intent intent = new Intent(app, SecondActivity.class)
                .putExtra("ROM_FILE", rom).putExtra("NEW_START", true).putExtra("MODE", "NORMAL");
        game = Robolectric.buildActivity(SecondActivity.class, intent).setup();
        SecondActivity g = game.get();
        // After focus is gained, each line of an enabled cheat reaches the core as a separate
        // entry, and the disabled "b" is left out.
        g.onWindowFocusChanged(true);
        assertEquals(Arrays.asList("80000000 0001", "80000002 0002"), coreCheats());

        // The cheat screen is started with the ROM path. "b" is enabled in the shared file while
        // that screen is open, and RESULT_OK then makes the game send all three lines.
        g.onOptionSelected(R.id.item_playing_menu_cheat);
        Intent started = shadowOf(g).getNextStartedActivity();
        assertEquals(rom, started.getStringExtra("ROM_FILE_PATH"));
        cheats.setEnabled(1, true);
        shadowOf(g).receiveResult(started, Activity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList("80000000 0001", "80000002 0002", "80000004 0003"), coreCheats());

        // After "a" is turned off and the reset is confirmed, the core holds only "b"'s line.
        cheats.setEnabled(0, false);
        g.onOptionSelected(R.id.item_playing_menu_reset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("80000004 0003"), coreCheats());
    }
}
