/*
 * Drives the external-controller list screen and its edit screen under Robolectric, then checks
 * the stored ControllerSetting rows and what a running SecondActivity does with mapped keys. Key
 * events are built per test device so the screens can read each device's name and descriptor. Each
 * edit run builds the edit screen from the intent the list screen queued and hands its result back
 * to the list screen by hand. Game tests start SecondActivity on a blank ROM file and poll the
 * core's pad bits through ShadowEmuEngine, with a bounded wait because presses reach the core on
 * the emulation thread.
 */
package com.valranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.matsuemulator.psxlite.R;
import com.valranex.input.GLESRenderer;
import com.valranex.storage.ControllerDao;
import com.valranex.storage.ControllerSetting;
import com.valranex.video.InputConfig.Orientation;
import com.valranex.video.InputConfig.ScaleMode;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import emucore.ShadowEmuEngine;

@RunWith(RobolectricTestRunner.class)
public class ExtControllerSettingActivityTest {
    /** ExtControllerSettingActivity's PSX buttonMap. */
    private static final int[] BUTTON_MAP = {0, 1, 12, 13, 14, 15, 26, 27, 29, 30, 3, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21, 20};
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ExtControllerSettingActivity screen;
    /**
     * Set only by startGame; tearDown destroys it when it is present.
     */
    private ActivityController<SecondActivity> game;
    /**
     * Test devices by id, 1 to 3; id 3 is never mapped to a controller, so its keys come from a
     * device the game screen does not know.
     */
    private final Map<Integer, InputDevice> devices = new HashMap<>();

    @Before
    public void setUp() {
        // Called before anything else so each test starts from ShadowEmuEngine's reset state
        // rather than from what an earlier test left.
        ShadowEmuEngine.reset();
        for (int id = 1; id <= 3; id++) {
            devices.put(id, new InputDevice.Builder().setId(id).setName("Pad " + id).setDescriptor("desc-" + id).build());
        }
        // setup() takes the list screen through create, start and resume, so its menu and list are
        // live.
        screen = Robolectric.buildActivity(ExtControllerSettingActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (game != null) {
            // Runs the game screen through the rest of its lifecycle so it does not outlive the
            // test.
            game.pause().stop().destroy();
        }
    }


    /** Robolectric's KeyEvent takes its device from its shadow. */
    private KeyEvent key(int action, int code, int deviceId) {
        // Arguments are down time, event time, action, key code, repeat count, meta state, device
        // id and scan code.
        KeyEvent event = new KeyEvent(0, 0, action, code, 0, 0, deviceId, 0);
        shadowOf(event).setDevice(devices.get(deviceId));
        return event;
    }

    /** Runs the started edit screen: the device's first key, keys base+i, player, OK/cancel. */
    private ExtControllerSettingEditActivity edit(int deviceId, int keys, int base, int player, boolean save) {
        // Consumes the intent queued by the list screen's last add or long-press edit; calling
        // again without a new start would return null.
        Intent started = shadowOf(screen).getNextStartedActivity();
        ExtControllerSettingEditActivity e = Robolectric.buildActivity(ExtControllerSettingEditActivity.class, started).setup().get();
        // An update already carries its device, so only an add needs a first A-button press to
        // pick the device the keys come from.
        if (!"update".equals(started.getStringExtra("OPERATION_TYPE"))) {
            e.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, deviceId));
        }
        for (int i = 0; i < keys; i++) {
            // Keys base, base+1, ... are assigned in order; with keys=1 on an update only the
            // first button is replaced, e.g. 500 on button 0 while 301 stays on button 1.
            e.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, base + i, deviceId));
        }
        ((Spinner) e.findViewById(R.id.sp_ext_controller_edit_player)).setSelection(player);
        View button = e.findViewById(save ? R.id.btn_ext_controller_edit_save : R.id.btn_ext_controller_edit_cancel);
        assertTrue(button.isEnabled());
        button.performClick();
        // Robolectric does not deliver the edit screen's result on its own, so it is passed to the
        // list screen's result handler here; without it the list screen never sees the save or
        // cancel.
        shadowOf(screen).receiveResult(started, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        return e;
    }

    private void add(int deviceId, int base, int player) {
        shadowOf(screen).clickMenuItem(R.id.action_add);
        // A full run: one key per BUTTON_MAP entry, 22 keys from base, then saved.
        edit(deviceId, BUTTON_MAP.length, base, player, true);
    }

    private ListView list() {
        ListView lv = screen.findViewById(R.id.lv_ext_controller);
        // Robolectric does not lay out the list, so populateItems creates the child rows that
        // rows() and longPress read.
        shadowOf(lv).populateItems();
        return lv;
    }

    private List<String> rows() {
        ListView lv = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            // Each row becomes name and switch state, e.g. "Pad 1|on".
            rows.add(((TextView) row.findViewById(R.id.tv_ext_controller_name)).getText() + "|"
                    + (((Switch) row.findViewById(R.id.sw_ext_controller_active)).isChecked() ? "on" : "off"));
        }
        return rows;
    }

    private void longPress(int position, int entry) {
        list().getChildAt(position).performLongClick();
        // Idling lets the long-press dialog show before its item is clicked; the second idle runs
        // what the click posts. Entry 0 starts an update edit, entry 1 deletes.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<ControllerSetting> stored() {
        return dao().getAllControllers();
    }

    private static ControllerDao dao() {
        // A new ControllerDao on the application context reads whatever the screens have stored so
        // far.
        return new ControllerDao(RuntimeEnvironment.getApplication());
    }

    @Test
    public void addStoresEnabledControllerWithKeysInButtonMapOrderAndCancelStoresNothing() {
        shadowOf(screen).clickMenuItem(R.id.action_add);
        assertEquals("add", shadowOf(screen).peekNextStartedActivity().getStringExtra("OPERATION_TYPE"));
        // Device 1, keys 300 to 321, spinner index 1, which is stored as player 1.
        ExtControllerSettingEditActivity e = edit(1, BUTTON_MAP.length, 300, 1, true);
        assertEquals("Pad 1", ((TextView) e.findViewById(R.id.tv_ext_controller_edit_device)).getText().toString());

        assertEquals(Arrays.asList("Pad 1|on"), rows());
        ControllerSetting s = stored().get(0);
        assertEquals("desc-1", s.getControllerId());
        assertEquals(1, s.getPlayer());
        for (int i = 0; i < BUTTON_MAP.length; i++) {
            assertEquals(300 + i, s.getButton(BUTTON_MAP[i]));
        }

        shadowOf(screen).clickMenuItem(R.id.action_add);
        // Cancelled after an A press and three keys on device 2; the store still holds only Pad
        // 1's setting.
        edit(2, 3, 400, 0, false);
        assertEquals(1, stored().size());
    }

    @Test
    public void editSavesOverSameRowTapSwitchesDeleteRemoves() {
        add(1, 300, 0);
        add(2, 400, 0);
        // Kept to check that saving an edit rewrites this row instead of adding a new one.
        int id = stored().get(0).getDatabaseId();

        longPress(0, 0);
        Intent update = shadowOf(screen).peekNextStartedActivity();
        assertEquals("update", update.getStringExtra("OPERATION_TYPE"));
        assertEquals("desc-1", update.getStringExtra("DEVICE_DESCRIPTOR"));
        // The update carries the stored keys by button index; button 1 holds 301, the second key
        // of Pad 1's add run.
        assertEquals(Integer.valueOf(301), update.getIntegerArrayListExtra("DEVICE_BUTTONS").get(1));
        edit(1, 1, 500, 1, true);
        ControllerSetting s = stored().get(0);
        assertEquals(id, s.getDatabaseId());
        assertEquals(500, s.getButton(0));
        assertEquals(301, s.getButton(1));
        assertEquals(1, s.getPlayer());

        // Tapping row 1 toggles Pad 2's switch off, and the change reaches the store.
        list().performItemClick(list().getChildAt(1), 1, 1);
        assertEquals(Arrays.asList("Pad 1|on", "Pad 2|off"), rows());
        assertFalse(stored().get(1).isEnabled());

        longPress(0, 1);
        assertEquals(Arrays.asList("Pad 2|off"), rows());
        assertEquals(1, stored().size());
    }

    @Test
    public void addDeleteAddKeepsEveryController() {
        add(1, 300, 0);
        add(2, 400, 0);
        longPress(0, 1);
        // After a delete, new rows are appended after the remaining ones with their own database
        // ids, so Pad 1 added again is listed last.
        add(3, 500, 0);
        add(1, 600, 0);
        assertEquals(Arrays.asList("Pad 2|on", "Pad 3|on", "Pad 1|on"), rows());
        List<ControllerSetting> s = stored();
        assertEquals(400, s.get(0).getButton(0));
        assertEquals(500, s.get(1).getButton(0));
        assertNotEquals(s.get(0).getDatabaseId(), s.get(1).getDatabaseId());
    }

    /** The core's pad bits of port, once they equal want (bounded wait for the emulation thread). */
    private static int pad(int port, int want) throws InterruptedException {
        // Starting from ~want forces at least one read; up to 50 reads 20 ms apart, about one
        // second, and the last value is returned so a failing assertion shows what the core held.
        int bits = ~want;
        for (int i = 0; i < 50 && bits != want; i++) {
            Thread.sleep(20);
            bits = ShadowEmuEngine.pad(port);
        }
        return bits;
    }

    private SecondActivity startGame() throws Exception {
        File rom = tmp.newFile("game.bin");
        Files.write(rom.toPath(), new byte[4096]);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class)
                .putExtra("ROM_FILE", rom.getPath()).putExtra("NEW_START", true).putExtra("MODE", "NORMAL");
        game = Robolectric.buildActivity(SecondActivity.class, intent).setup();
        SecondActivity g = game.get();
        g.onWindowFocusChanged(true);
        return g;
    }

    @Test
    public void heldControllerKeyStaysWhenThePadIsTouched() throws Exception {
        add(1, 300, 0);
        // The video settings are stored before startGame so the game screen has them when it is
        // created.
        new SaveDataManager(RuntimeEnvironment.getApplication())
                .setVideoSettings(ScaleMode.INPUT_A, Orientation.PORTRAIT, true, 1, 100, 100, 200, 200, 1f);
        SecondActivity g = startGame();
        GLESRenderer view = (GLESRenderer) ((ViewGroup) g.findViewById(R.id.frame_layout_top)).getChildAt(0);
        // The surface callback is sent with the view's own size so the renderer knows its
        // dimensions before the touch below.
        view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, view.getWidth(), view.getHeight());
        g.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 302, 1));
        // Key 302 is the third mapped key, so on player index 0 it sets bit 4096 on port 0.
        assertEquals(4096, pad(0, 4096));
        int[] at = new int[2];
        g.findViewById(R.id.frame_layout_top).getLocationOnScreen(at);
        g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 150, at[1] + 150, 0));
        // The touch adds bit 1 while bit 4096 stays set, so the held key is not released by the
        // touch.
        assertEquals(4096 | 1, pad(0, 4096 | 1));
    }

    @Test
    public void gameScreenMapsEnabledControllerKeysToPadBitsOnItsPortOrFunctions() throws Exception {
        add(1, 300, 1);
        add(2, 400, 0);
        // Row 1 is Pad 2; it is switched off directly in the store, not through the screen.
        ControllerSetting off = stored().get(1);
        off.setEnabled(false);
        dao().saveController(off);
        SecondActivity g = startGame();

        // keys 300..315 are the pad buttons in buttonMap order, on player 2's port
        int[] bits = {1, 2, 4096, 8192, 16384, 32768, 262144, 524288, 1048576, 2097152, 8, 4, 16, 32, 64, 128};
        for (int i = 0; i < bits.length; i++) {
            g.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 300 + i, 1));
            // Each press must show exactly its bit on port 1, and the release must clear it before
            // the next key is tried.
            assertEquals(bits[i], pad(1, bits[i]));
            g.dispatchKeyEvent(key(KeyEvent.ACTION_UP, 300 + i, 1));
            assertEquals(0, pad(1, 0));
        }
        g.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 318, 1)); // quick save
        assertEquals(g.getString(R.string.string_quick_save_store), ShadowToast.getTextOfLatestToast());

        // switched off: no press; BACK of an unknown device reaches the screen (action bar), a mapped one's doesn't
        g.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 400, 2));
        // With -1 as want the wait never ends early, so the full second passes and the port must
        // still read 0 at its end.
        assertEquals(0, pad(0, -1));
        g.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
        assertFalse(g.getSupportActionBar().isShowing());
        g.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 3));
        assertTrue(g.getSupportActionBar().isShowing());
    }
}
