/*
 * Runs whole game sessions on the game screen, with the core observed through ShadowEmuEngine and
 * Android shadows for sound, notifications, toasts and dialogs. The tests cover start-up (sound,
 * quick state, cheats, notification, BIOS boot), touches mapped onto a player's pad, the toolbar's
 * quick save, quick load, fast forward and rewind, the game menu, pausing and volume keys, the
 * frame rate, and the frame limiter's skip modes. Checks on the core's progress use await or timed
 * sleeps, because frames advance while the test thread waits.
 */
package com.valranex;

import static android.content.DialogInterface.*;
import static android.view.MotionEvent.*;
import static com.valranex.input.FrameLimiter.FrameSkipMode.*;
import static com.valranex.video.InputConfig.Orientation.PORTRAIT;
import static emucore.ShadowEmuEngine.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import com.afollestad.materialdialogs.*;
import com.matsuemulator.psxlite.R;
import com.valranex.input.*;
import com.valranex.video.InputConfig.ScaleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SecondActivityTest extends GameTestBase {
    /**
     * An enabled cheat code that the game is expected to hand to the core.
     */
    private static final String CODE = "80010000 0001";
    /**
     * The running game screen of the current test, used by touch and rewind.
     */
    private SecondActivity a;

    @Test
    public void firstFocusStartsSoundQuickStateCheatsLoopAndNotificationBiosModeNoStateNorCheats()
            throws Exception {
        String rom = rom("game.bin", "disc");
        // Start loads this quick state, so frames() is at least 500 right away, while the BIOS run
        // below stays under 500.
        storeState(rom, quickState(rom));
        cheat(rom, CODE, true);
        // A disabled cheat that must not appear in cheats().
        cheat(rom, "80020000 0002", false);
        // A one-element array, so the audio listener lambda can add to the byte count.
        int[] sound = {0};
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> sound[0] += bytes.length);
        a = start(rom, false, "NORMAL");
        assertTrue(frames() >= 500);
        await(() -> frames() > 510 && sound[0] > 0);
        assertEquals(Collections.singletonList(CODE), cheats());
        assertEquals("game is running", shadowOf((NotificationManager) a.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(1).extras.getString("android.text"));
        end();

        String bios = rom("scph1001.bin", "bios");
        saves.setBiosFile(bios);
        // In BIOS mode the stored BIOS file is booted. The core then reports BIOS mode and the
        // BIOS as its disk, frames start again from zero, and no cheats are passed.
        start(rom, false, "BIOS");
        play(10);
        assertTrue(bios() && bios.equals(disk()) && frames() < 500 && cheats().isEmpty());
    }

    /**
     * Offsets x and y by the top layout's position on screen, so callers give coordinates relative
     * to the game area.
     */
    private void touch(int action, int x, int y) {
        int[] at = new int[2];
        a.findViewById(R.id.frame_layout_top).getLocationOnScreen(at);
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + x, at[1] + y, 0));
    }

    @Test
    public void touchesOnPadReachCoreForChosenPlayerWithRepeat() throws Exception {
        // The A button is stored at 100..200 on both axes, so a touch at (150, 150) lands in its
        // middle.
        saves.setVideoSettings(ScaleMode.INPUT_A, PORTRAIT, true, 1, 100, 100, 200, 200, 1f);
        // the stick (centre 180, 330), clear of the default controls
        saves.setVideoSettings(ScaleMode.INPUT_ARROW_KEY, PORTRAIT, true, 1, 100, 250, 260, 410, 1f);
        a = start(rom("game.bin", "disc"), true, "NORMAL");
        GLESRenderer view = (GLESRenderer) ((ViewGroup) a.findViewById(R.id.frame_layout_top)).getChildAt(0);
        // Calls surfaceChanged with the view's current size before any touch; the touch
        // coordinates below assume the controls placed by that call.
        view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, view.getWidth(), view.getHeight());
        touch(ACTION_DOWN, 150, 150);
        await(() -> pad(0) == 1);
        touch(ACTION_DOWN, 250, 340);
        // The move ends 120 px right of and 80 px above the stick centre (180, 330), and the pad
        // is then expected to read 16 | 128.
        touch(ACTION_MOVE, 300, 250);
        await(() -> pad(0) == (16 | 128));
        // Lifting the finger must clear every pad bit of player 0.
        touch(ACTION_UP, 300, 250);
        await(() -> pad(0) == 0);

        menu(R.id.item_playing_menu_controller);
        // Picks the controller menu's first and third items and confirms them; afterwards the same
        // touch must reach pad(1) instead of pad(0).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        press(BUTTON_POSITIVE);
        touch(ACTION_DOWN, 150, 150);
        await(() -> pad(1) == 1);
        // Only a touch down is sent here, yet pad(1) is expected to fall back to 0 on its own.
        await(() -> pad(1) == 0);
        assertEquals(0, pad(0));
    }

    @Test
    public void toolbarQuickSaveQuickLoadFastForwardAndRewindOff() throws Exception {
        // The fast forward factor is stored as the text "3.0f"; the toggle then shows "x3" on the
        // button and "Speed (x3.0)" as a toast.
        pref("list_fast_forward_key", "3.0f");
        String rom = rom("game.bin", "disc");
        a = start(rom, true, "NORMAL");
        play(20);
        a.findViewById(R.id.ib_save_quick_state).performClick();
        assertEquals("Quick save", getTextOfLatestToast());
        await(() -> new File(quickState(rom)).exists());
        long saved = frames();
        play(120);
        long now = frames();
        a.findViewById(R.id.ib_load_quick_state).performClick();
        assertEquals("Quick load", getTextOfLatestToast());
        await(() -> frames() < now);
        // Quick load must bring the frame count back to within 10 frames of the count at save
        // time, 120 frames earlier.
        assertTrue(Math.abs(frames() - saved) < 10);

        TextView speed = a.findViewById(R.id.ib_speedy_play_text);
        a.findViewById(R.id.ib_speedy_play).performClick();
        assertEquals("x3", speed.getText());
        assertEquals("Speed (x3.0)", getTextOfLatestToast());
        a.findViewById(R.id.ib_speedy_play).performClick();
        assertEquals("x1", speed.getText());
        a.findViewById(R.id.ib_play_back).performClick();
        // No rewind setting is stored in this test, so the rewind button only shows the invalid
        // message.
        assertEquals(a.getString(R.string.string_playback_invalid_msg), getTextOfLatestToast());
    }

    /** Rewinds two states in the dialog, then closes it with the button. */
    private void rewind(DialogAction button, boolean kept) throws Exception {
        a.findViewById(R.id.ib_play_back).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = dialog.getCustomView().findViewById(R.id.sb_rewind_seek_bar);
        long now = frames();
        bar.setProgress(bar.getMax() - 2);
        await(() -> frames() < now);
        long back = frames();
        dialog.getActionButton(button).performClick();
        await(() -> frames() != back);
        assertEquals(kept, frames() < now);
    }

    @Test
    public void rewindDialogSlidesBackOkKeepsCancelReturns() throws Exception {
        // Rewind is enabled with "20", and the test waits for at least five stored states so that
        // max - 2 has states to step back to.
        pref("list_rewind_key", "20");
        a = start(rom("game.bin", "disc"), true, "NORMAL");
        await(() -> EmuEngine.getPlayBackStateNum() >= 5);
        rewind(DialogAction.NEGATIVE, false);
        rewind(DialogAction.POSITIVE, true);
    }

    @Test
    public void gameMenuScreenshotResetAndExitWithSave() throws Exception {
        pref("list_other_snap_shot_format_key", "PNG");
        String rom = rom("game.bin", "disc");
        a = start(rom, true, "NORMAL");
        play(120);
        menu(R.id.item_playing_menu_screen_shot);
        String toast = getTextOfLatestToast();
        // The screenshot toast carries the file path after a '\r'; with PNG set, the first shot of
        // game.bin is game-0.png.
        File shot = new File(toast.substring(toast.indexOf('\r') + 1));
        assertTrue(shot.getName().equals("game-0.png") && shot.length() > 0);

        // A cheat stored while the game runs is expected to be in the core after reset.
        cheat(rom, CODE, true);
        menu(R.id.item_playing_menu_reset);
        long now = frames();
        press(BUTTON_POSITIVE);
        await(() -> frames() < now);
        // Reset restarts the frame count, so it ends below 10.
        assertTrue(frames() < 10);
        assertEquals(Collections.singletonList(CODE), cheats());

        menu(R.id.item_playing_menu_exit);
        press(BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        // Exiting with the positive button writes the quick state and a state image for slot 0.
        assertTrue(new File(quickState(rom)).exists());
        assertNotNull(saves.findStateImage("game.bin", 0));
    }

    /**
     * Passes only if the frame count stays the same across 250 ms, after 250 ms for the core to
     * settle.
     */
    private static void assertStill() throws InterruptedException {
        Thread.sleep(250);
        long f = frames();
        Thread.sleep(250);
        assertEquals(f, frames());
    }

    @Test
    public void pausesWhenLeftResumesUnlessExitDialogOpenVolumeKeysOrientation() throws Exception {
        pref("list_settings_layout_direction_key", "landscape");
        a = start(rom("game.bin", "disc"), true, "NORMAL");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        game.pause();
        assertStill();
        game.resume();
        play(10);
        menu(R.id.item_playing_menu_exit);
        // Pausing and resuming while the exit dialog is open must keep the game halted; the
        // neutral button closes the dialog and play continues.
        game.pause().resume();
        assertStill();
        press(BUTTON_NEUTRAL);
        play(10);

        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // With music volume at 5, a volume up key event sent to the game screen must raise it to
        // 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Shows the game on a 720x1180 surface for two seconds; returns the fps counter's text of its last 60 frames, split. */
    private String[] showFor2s(String rom, boolean sound) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("checkbox_audio_active_key", sound).putBoolean("checkbox_other_debug_show_fps", true).commit();
        a = start(rom, true, "NORMAL");
        // Emits a 720x1180 surface change through the fake holder, so the game draws onto a
        // surface of that size.
        shadowOf((SurfaceView) ((ViewGroup) a.findViewById(R.id.frame_layout_top)).getChildAt(0))
                .getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGB_565, 720, 1180);
        Thread.sleep(1000);
        long f = frames(), t = System.nanoTime();
        Thread.sleep(1000);
        // Frame delta over elapsed nanoseconds, scaled to seconds: 60 frames in 1e9 ns gives 60
        // fps.
        double fps = (frames() - f) * 1e9 / (System.nanoTime() - t);
        idle();
        end();
        assertTrue(fps + " fps", fps > 45 && fps < 70);
        // "fps/60 : drawn/skipped"
        return ((TextView) a.findViewById(R.id.tv_fps)).getText().toString().split("[/ :]+");
    }

    @Test
    public void runsAtSixtyFramesASecondDrawingMostWithSoundOnAndOff() throws Exception {
        String rom = rom("game.bin", "disc");
        for (boolean sound : new boolean[] {true, false}) {
            String[] shown = showFor2s(rom, sound);
            // Index 1 holds the counter's frame total of 60, and index 2 holds how many of those
            // frames were drawn.
            assertEquals("60", shown[1]);
            assertTrue(Arrays.toString(shown), Integer.parseInt(shown[2]) >= 45);
        }
    }

    /** Frames drawn of 60 when drawing takes drawMs and skipping 2 ms (at 60 fps). */
    private static int drawn(FrameLimiter.FrameSkipMode mode, int drawMs) throws InterruptedException {
        // Feeds 60 frames through a limiter started with the given mode. Each drawn frame sleeps
        // drawMs and each skipped frame sleeps 2 ms before waitForNextFrame, and the method counts
        // the frames the limiter chose to draw.
        AudioOutput sound = new AudioOutput(null, AudioOutput.AudioQuality.NORMAL, 100);
        sound.init();
        FrameLimiter limiter = new FrameLimiter(new FrameLayout(RuntimeEnvironment.getApplication()), null);
        limiter.start(mode, sound, false, true);
        int drawn = 0;
        for (int i = 0; i < 60; i++) {
            limiter.beginFrame();
            boolean draw = limiter.shouldDrawFrame();
            drawn += draw ? 1 : 0;
            Thread.sleep(draw ? drawMs : 2);
            limiter.waitForNextFrame();
        }
        return drawn;
    }

    @Test
    public void frameSkipDrawsAllWhenKeepingUpThinsWhenSlowAndSkip3DrawsOneInSix() throws Exception {
        // At 5 ms a frame fits in the 60 fps budget, so all 60 frames are drawn. At 40 ms AUTO
        // falls behind and draws fewer than 30. SKIP3 draws one frame in six, so 60 / 6 = 10.
        assertEquals(60, drawn(AUTO, 5));
        assertTrue(drawn(AUTO, 40) < 30);
        assertEquals(10, drawn(SKIP3, 5));
    }
}
