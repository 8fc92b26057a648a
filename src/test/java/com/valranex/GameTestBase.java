/*
 * Shared setup for game-screen tests: ROM files go in a temporary folder, a state or cheat can be
 * prepared through the core and CheatManager beforehand, and SecondActivity is started with the
 * ROM, start kind and mode as extras. Subclasses reach other screens through the in-game menu with
 * open, act on them and hand the result back with returnToGame. await and play poll the core's
 * frame counter while idling the main looper, and end destroys the game after each test.
 */
package com.valranex;

import static emucore.ShadowEmuEngine.frames;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.valranex.cheat.CheatManager;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The game screen, started on a ROM made by the test as GameStartActivity does. */
abstract class GameTestBase {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final SaveDataManager saves = new SaveDataManager(RuntimeEnvironment.getApplication());
    ActivityController<SecondActivity> game;
    /**
     * Set by open and read by returnToGame, which must come after it.
     */
    ShadowActivity.IntentForResult opened;
    Activity screen;

    static void pref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(key, value).commit();
    }

    String rom(String name, String text) throws Exception {
        // Files.write returns the path it wrote, so the ROM's path comes back as a string.
        return Files.write(tmp.newFile(name).toPath(), text.getBytes()).toString();
    }

    String quickState(String rom) {
        return saves.getSaveFilePath(rom, SaveDataManager.SaveDataType.KEY_STATE_SAVE_DATA, 0);
    }

    /** The core's state at frame 500. */
    static void storeState(String rom, String state) {
        // Runs the core directly through EmuEngine's static calls, with no game screen, then
        // writes its state to the given path.
        EmuEngine.romSet(rom);
        for (int i = 0; i < 500; i++) {
            EmuEngine.run(null, null);
        }
        EmuEngine.saveState(state);
    }

    static void cheat(String rom, String code, boolean on) {
        CheatManager cheats = new CheatManager(RuntimeEnvironment.getApplication(), rom);
        cheats.setActive(true);
        // The code doubles as the cheat's name; cheats are switched on for the ROM before it is
        // added.
        cheats.add(code, code, on, 0, CheatManager.CheatMode.USER_ADD);
    }

    SecondActivity start(String rom, boolean newStart, String mode) {
        game = Robolectric.buildActivity(SecondActivity.class, new Intent().putExtra("ROM_FILE", rom)
                .putExtra("NEW_START", newStart).putExtra("MODE", mode)).setup();
        // Window focus is given after setup() as a shown screen would receive it.
        game.windowFocusChanged(true);
        return game.get();
    }

    /** Back shows the bar, back again the in-game menu; then the item is tapped. */
    void menu(int item) {
        SecondActivity a = game.get();
        // When the bar is already showing, a single back opens the menu.
        if (!a.getSupportActionBar().isShowing()) {
            back(a);
        }
        back(a);
        idle();
        ((DialogFragment) a.getFragmentManager().findFragmentByTag("GameOptionMenuDialog"))
                .getDialog().findViewById(item).performClick();
        idle();
    }

    void open(int item, Class<? extends Activity> type) {
        menu(item);
        // Takes the start the menu item queued, then builds that screen from its intent.
        opened = shadowOf(game.get()).getNextStartedActivityForResult();
        screen = Robolectric.buildActivity(type, opened.intent).setup().get();
    }

    void returnToGame() {
        // Passes the opened screen's result back to the game, which Robolectric does not do on its
        // own.
        shadowOf(game.get()).receiveResult(opened.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        idle();
    }

    static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 checks 20 ms apart, about five seconds, idling the main looper each time so
        // posted work runs; the final assert fails on timeout.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void play(int n) throws InterruptedException {
        // Counts from the frame number read now, so n more frames must pass.
        long f = frames();
        await(() -> frames() >= f + n);
    }

    @After
    public void end() {
        if (game != null) {
            game.pause().stop().destroy();
            // Cleared so a later call does not destroy the same game twice.
            game = null;
        }
    }
}
