/*
 * Robolectric tests of the layout editor that places the on-screen pad buttons and the game screen
 * box, on a 360x640 dp xhdpi screen. Each test first seeds SaveDataManager rectangles or default
 * preferences. It then opens the activity with the orientation as intent data, drives it with
 * synthetic touches, back keys and menu clicks, and compares view bounds with what the store
 * holds. The asserts treat a stored rectangle whose left is -1 as nothing stored for that button
 * and orientation.
 */
package com.valranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.matsuemulator.psxlite.R;
import com.valranex.utility.Utility;
import com.valranex.video.InputConfig.LayoutRect;
import com.valranex.video.InputConfig.Orientation;
import com.valranex.video.InputConfig.ScaleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LayoutAdjustActivityTest {

    /**
     * A new SaveDataManager is made on each call over the same application, and the tests rely on
     * values written through one instance being read back through another.
     */
    private static SaveDataManager store() {
        return new SaveDataManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Window focus is given after setup because the tests expect stored or default rectangles to
     * be placed once focus arrives; without it the views would not be checked at their placed
     * bounds.
     */
    private static LayoutAdjustActivity open(String data) {
        return Robolectric.buildActivity(LayoutAdjustActivity.class,
                new Intent().setData(Uri.parse(data))).setup().windowFocusChanged(true).get();
    }

    /**
     * Gives the view's bounds in its parent's coordinates, in the same form as rect(LayoutRect),
     * so a view and a stored rectangle can be compared with equals.
     */
    private static Rect rect(View v) {
        return new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    private static Rect rect(LayoutRect r) {
        return new Rect(r.left, r.top, r.right, r.bottom);
    }

    /**
     * Coordinates are relative to the view the event is dispatched to; idling the main looper
     * after each event lets posted layout work finish before the next event or assertion.
     */
    private static void touch(View v, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags v from (x, y) by (dx, dy) with a down, a move and an up event. */
    private static void drag(View v, int x, int y, int dx, int dy) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /**
     * The screen box is taken as the first child of frame_layout_top, so the box must stay at
     * index 0 of that container.
     */
    private static View screenBox(LayoutAdjustActivity a) {
        return ((android.view.ViewGroup) a.findViewById(R.id.frame_layout_top)).getChildAt(0);
    }

    @Test
    public void firstFocusPlacesStoredRectanglesElseDefaults() {
        // The four ints before 1f are left, top, right and bottom, as the asserts below show; A is
        // stored as a 96-pixel square at (100, 200).
        store().setVideoSettings(ScaleMode.INPUT_A, Orientation.PORTRAIT, true, 0, 100, 200, 196, 296, 1f);
        store().setVideoSettings(ScaleMode.MAIN_SCREEN, Orientation.PORTRAIT, true, 0, 0, 300, 720, 840, 1f);
        LayoutAdjustActivity a = open("portrait");
        // w is the editing area's width in pixels; the default places below are derived from it,
        // so with w = 720, B's right edge would be 594 and START's left edge 380.
        int w = a.findViewById(R.id.layout_adjust_area).getWidth();

        assertEquals(new Rect(100, 200, 196, 296), rect(a.findViewById(R.id.ib_gbc_input_a)));
        assertEquals(new Rect(0, 300, 720, 840), rect(screenBox(a)));
        // nothing stored for B and START: VirtualPadLayout's defaults (B left of A's default place)
        assertEquals(w - 96 - 30, a.findViewById(R.id.ib_gbc_input_b).getRight());
        assertEquals(w / 2 + 20, a.findViewById(R.id.ib_gbc_input_start).getLeft());
    }

    @Test
    public void dragMovesInputsZoomResizesLastTouchedAndScreenIsClamped() {
        // No rectangles are stored here, so every button starts at its default place.
        LayoutAdjustActivity a = open("portrait");
        View inputA = a.findViewById(R.id.ib_gbc_input_a);
        View inputB = a.findViewById(R.id.ib_gbc_input_b);
        View zoom = a.findViewById(R.id.ib_button_for_zoom);
        Rect start = rect(inputA);

        // Dragging A by (-100, -200) moves it by exactly that offset, and touching an input makes
        // the zoom button visible.
        drag(inputA, 500, 500, -100, -200);
        start.offset(-100, -200);
        assertEquals(start, rect(inputA));
        assertEquals(View.VISIBLE, zoom.getVisibility());
        // A rejected drag leaves the input where it was instead of clamping it to the edge, unlike
        // the screen box below.
        drag(inputA, 500, 500, 300, 0);   // would cross the right edge: not moved
        assertEquals(start, rect(inputA));

        Rect b = rect(inputB);
        // A down and an up with no move makes B the last touched input without moving it, so the
        // zoom drag acts on B and not on A.
        touch(inputB, MotionEvent.ACTION_DOWN, 10, 10);
        touch(inputB, MotionEvent.ACTION_UP, 10, 10);
        drag(zoom, 0, 0, 20, 5);
        // A zoom drag of (20, 5) grows B by 20 in both width and height while its left and top
        // stay fixed, and A keeps its place.
        assertEquals(new Rect(b.left, b.top, b.right + 20, b.bottom + 20), rect(inputB));
        assertEquals(start, rect(inputA));

        View screen = screenBox(a);
        Rect s = rect(screen);
        drag(screen, 100, 100, 50, 100);  // x is clamped (the box spans the width), y follows
        s.offset(0, 100);
        assertEquals(s, rect(screen));
        drag(screen, 100, 100, 0, -500);  // clamped at the top
        // The upward drag is clamped back to the box's first top, so the default box already sits
        // at the highest allowed position.
        s.offset(0, -100);
        assertEquals(s, rect(screen));
    }

    /**
     * A landscape screen of 640x360 dp, so the landscape set of rectangles is the one edited and
     * saved.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void backMenuSavesDropsOrResetsTheLayout() {
        LayoutAdjustActivity a = open("landscape");
        View inputA = a.findViewById(R.id.ib_gbc_input_a);
        Rect defaults = rect(inputA);
        drag(inputA, 300, 300, -40, -50);
        // Back is sent as a down and an up event; it shows the action bar menu instead of
        // finishing, and the dragged position is kept.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportActionBar().isShowing());
        assertFalse(a.isFinishing());
        assertEquals(defaults.left - 40, inputA.getLeft());
        // Saving stores the landscape rectangles only: portrait A stays at -1, and the hidden C
        // button is not written at all.
        shadowOf(a).clickMenuItem(R.id.action_finish_with_save);
        assertTrue(a.isFinishing());
        assertEquals(rect(inputA), rect(store().getVideoConfig(ScaleMode.INPUT_A, Orientation.LANDSCAPE)));
        assertEquals(rect(screenBox(a)), rect(store().getVideoConfig(ScaleMode.MAIN_SCREEN, Orientation.LANDSCAPE)));
        assertEquals(-1, store().getVideoConfig(ScaleMode.INPUT_A, Orientation.PORTRAIT).left);
        assertEquals(-1, store().getVideoConfig(ScaleMode.INPUT_C, Orientation.LANDSCAPE).left); // hidden: not stored
        Rect saved = rect(inputA);

        // A fresh activity reads back the saved rectangle, so the later checks start from it
        // rather than from the defaults.
        a = open("landscape");
        inputA = a.findViewById(R.id.ib_gbc_input_a);
        assertEquals(saved, rect(inputA));
        drag(inputA, 300, 300, -40, -50);
        // Finishing without saving leaves the stored rectangle as it was before this drag.
        shadowOf(a).clickMenuItem(R.id.action_finish_without_save);
        assertTrue(a.isFinishing());
        assertEquals(saved, rect(store().getVideoConfig(ScaleMode.INPUT_A, Orientation.LANDSCAPE)));

        a = open("landscape");
        // Reset clears the stored landscape rectangles and restarts the same activity with the
        // same data, and the new instance places A at its default rectangle again.
        shadowOf(a).clickMenuItem(R.id.action_reset);
        assertEquals(-1, store().getVideoConfig(ScaleMode.INPUT_A, Orientation.LANDSCAPE).left);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LayoutAdjustActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("landscape", next.getDataString());
        a = Robolectric.buildActivity(LayoutAdjustActivity.class, next).setup().windowFocusChanged(true).get();
        assertEquals(defaults, rect(a.findViewById(R.id.ib_gbc_input_a)));
    }

    @Test
    public void screenRatioAndPadOptionsDecideWhatIsPlacedAndSaved() {
        // The screen box is set to full size, the AB button is turned off and the L3 button is
        // turned on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("list_settings_layout_screen_ratio_key", "full")
                .putBoolean("checkbox_input_ab_detect_key", false)
                .putBoolean("checkbox_input_l3r3_key", true).commit();
        // a stored place where the full-size box no longer fits is not used
        store().setVideoSettings(ScaleMode.MAIN_SCREEN, Orientation.PORTRAIT, true, 0, 0, 800, 720, 1340, 1f);
        // B is stored with its visible flag false, which hides it in the editor.
        store().setVideoSettings(ScaleMode.INPUT_B, Orientation.PORTRAIT, false, 0, 10, 10, 106, 106, 1f);
        LayoutAdjustActivity a = open("portrait");
        View screen = screenBox(a);
        // The stored top of 800 is not used: the full-size box sits at the top edge and spans the
        // whole width.
        assertEquals(0, screen.getTop());
        assertEquals(a.findViewById(R.id.layout_adjust_area).getWidth(), screen.getWidth());
        // the game hides the status bar, and this device has no navigation bar to add
        assertEquals(a.findViewById(R.id.layout_adjust_area).getHeight() + Utility.getStatusBarHeight(a), screen.getHeight());
        // AB is hidden by its preference, L3 is shown by its preference, and B is hidden by its
        // stored flag.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ib_gbc_input_ab).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ib_gbc_input_l3).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ib_gbc_input_b).getVisibility());

        // On save a hidden AB gets no entry, the shown L3 is stored at its view bounds, and B
        // keeps its stored visible flag of false.
        shadowOf(a).clickMenuItem(R.id.action_finish_with_save);
        assertEquals(-1, store().getVideoConfig(ScaleMode.INPUT_AB, Orientation.PORTRAIT).left);
        assertEquals(rect(a.findViewById(R.id.ib_gbc_input_l3)),
                rect(store().getVideoConfig(ScaleMode.INPUT_L3, Orientation.PORTRAIT)));
        assertFalse(store().getVideoConfig(ScaleMode.INPUT_B, Orientation.PORTRAIT).visible);
    }
}
