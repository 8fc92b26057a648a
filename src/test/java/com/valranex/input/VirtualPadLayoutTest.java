/*
 * Checks where the virtual pad puts the A button on a 720x1280 portrait screen, which is 360x640
 * dp at xhdpi. Without stored settings it uses the default spot. A rectangle stored for portrait
 * replaces it, one stored for landscape is ignored, and after reset the default returns. Both the
 * binding read back and the touch rectangle are compared.
 */
package com.valranex.input;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;

import com.valranex.SaveDataManager;
import com.valranex.video.InputConfig.LayoutRect;
import com.valranex.video.InputConfig.Orientation;
import com.valranex.video.InputConfig.ScaleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class VirtualPadLayoutTest {

    /**
     * Builds a pad with 0 as its second argument and a 96x96 size on a 720x1280 layout; a new pad
     * is built after each settings change.
     */
    private static VirtualPadLayout placeA(Context context) {
        VirtualPadLayout pad = new VirtualPadLayout(context, 0);
        pad.setLayoutSize(96, 96, 720, 1280);
        return pad;
    }

    private static Rect rect(LayoutRect r) {
        return new Rect(r.left, r.top, r.right, r.bottom);
    }

    /** The game screen's A button: the stored rectangle of the current orientation, else the default. */
    @Test
    public void padUsesTheStoredRectangleOfTheCurrentOrientation() {
        Context context = RuntimeEnvironment.getApplication();
        SaveDataManager store = new SaveDataManager(context);
        // default: 30 px from the right, 2.25 heights above START (64 px high, at the bottom)
        Rect defaults = new Rect(720 - 96 - 30, 1280 - 64 - 216, 720 - 30, 1280 - 64 - 120);

        VirtualPadLayout pad = placeA(context);
        assertEquals(defaults, rect(pad.getCurrentBinding()));
        assertEquals(defaults, pad.touchRect);

        store.setVideoSettings(ScaleMode.INPUT_A, Orientation.LANDSCAPE, true, 0, 10, 20, 154, 164, 1f);
        // The screen is in portrait, so a rectangle stored for landscape leaves the default in
        // place.
        assertEquals(defaults, placeA(context).touchRect);

        store.setVideoSettings(ScaleMode.INPUT_A, Orientation.PORTRAIT, true, 0, 100, 200, 244, 344, 1f);
        pad = placeA(context);
        assertEquals(new Rect(100, 200, 244, 344), rect(pad.getCurrentBinding()));
        assertEquals(new Rect(100, 200, 244, 344), pad.touchRect);
        // The stored rectangle is 144 px wide against the 96 px button size, so the scale is 144 /
        // 96 = 1.5.
        assertEquals(1.5f, pad.scale, 0f);

        store.resetVideoSettings();
        // After reset the stored portrait rectangle no longer applies, and the default spot
        // returns.
        assertEquals(defaults, placeA(context).touchRect);
    }
}
