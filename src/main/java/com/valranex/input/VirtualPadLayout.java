/*
 * Computes the on-screen touch rectangle for one virtual pad key, chosen by an integer key code.
 * After setLayoutSize stores the base and display sizes, updateBinding asks SaveDataManager for a
 * saved rectangle under the key's ScaleMode and the current orientation. If all four coordinates
 * are set, that rectangle is used and scale comes from its height; otherwise a default is built by
 * the layout helpers. The helpers decode each button drawable only to read its pixel size, then
 * place buttons relative to one another, mostly starting from Start at the bottom centre. The
 * result is kept in touchRect, scale and currentBinding, which stays null until setLayoutSize
 * runs.
 */
package com.valranex.input;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valranex.SaveDataManager;
import com.valranex.video.InputConfig;
import com.valranex.video.InputConfig.ScaleMode;
import com.matsuemulator.psxlite.R;

import java.util.HashMap;

public class VirtualPadLayout {
    /**
     * Log tag, used for the invalid key code error in updateBinding.
     */
    private final String tag = VirtualPadLayout.class.getSimpleName();

    private Context context;

    /**
     * Virtual pad key code.
     */
    private int keyCode;

    private int baseWidth;
    /**
     * Height of a key at scale 1.0, set by setLayoutSize. updateBinding divides a saved
     * rectangle's height by this value.
     */
    private int baseHeight;
    /**
     * Display size in pixels, set by setLayoutSize just before updateBinding, so every default
     * layout reads the current display size.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Ratio of the saved rectangle's height to baseHeight, or 1.0 whenever the default layout is
     * used.
     */
    protected float scale;
    /**
     * Current touch area. When saved data exists it is filled in place; when a default layout is
     * built it is replaced by the helper's new Rect.
     */
    protected Rect touchRect;

    /**
     * Maps the key code, written as a decimal string, to the ScaleMode under which its saved
     * rectangle is stored.
     */
    private HashMap<String, ScaleMode> keyMap;
    /**
     * Rectangle obtained from SaveDataManager for this key and orientation; null until the first
     * updateBinding.
     */
    private InputConfig.LayoutRect currentBinding;

    private SaveDataManager saveDataManager;

    /**
     * Nothing is laid out here: touchRect stays empty and currentBinding null until setLayoutSize
     * is called.
     */
    public VirtualPadLayout(Context context, int keyCode) {
        this.context = context;

        this.keyCode = keyCode;

        baseWidth = 0;

        baseHeight = 0;
        screenWidth = 0;
        screenHeight = 0;
        scale = 1.0f;

        // The string keys are String.valueOf of the same codes the switch in updateBinding
        // handles, so a new key needs an entry in both places.
        keyMap = new HashMap<String, ScaleMode>();
        keyMap.put(String.valueOf(0), ScaleMode.INPUT_A);
        keyMap.put(String.valueOf(1), ScaleMode.INPUT_B);
        keyMap.put(String.valueOf(24), ScaleMode.INPUT_C);
        keyMap.put(String.valueOf(12), ScaleMode.INPUT_X);
        keyMap.put(String.valueOf(13), ScaleMode.INPUT_Y);
        keyMap.put(String.valueOf(25), ScaleMode.INPUT_Z);
        keyMap.put(String.valueOf(14), ScaleMode.INPUT_L);
        keyMap.put(String.valueOf(15), ScaleMode.INPUT_R);
        keyMap.put(String.valueOf(26), ScaleMode.INPUT_L2);
        keyMap.put(String.valueOf(27), ScaleMode.INPUT_R2);
        keyMap.put(String.valueOf(2), ScaleMode.INPUT_START);
        keyMap.put(String.valueOf(3), ScaleMode.INPUT_SELECT);
        keyMap.put(String.valueOf(16), ScaleMode.INPUT_ARROW_KEY);
        keyMap.put(String.valueOf(17), ScaleMode.INPUT_ARROW_KEY_Y);
        keyMap.put(String.valueOf(28), ScaleMode.INPUT_AB);
        keyMap.put(String.valueOf(29), ScaleMode.INPUT_L3);
        keyMap.put(String.valueOf(30), ScaleMode.INPUT_R3);

        // Source of the saved per-key rectangles read in updateBinding.
        saveDataManager = new SaveDataManager(context);

        touchRect = new Rect();

        currentBinding = null;
    }

    /**
     * Places the directional control 30 pixels from the left edge. Normally it is vertically
     * centred on the A button; with upDown true, the same box is lifted by its own height plus 20
     * pixels.
     */
    private Rect layoutArrowRect(boolean upDown) {
        Rect rect = new Rect();
        int buttonId = 0;

        Rect aButton = layoutAButton();
        Rect startButton = layoutStartButton();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference defaults to true, so with no stored value the stick background bitmap
        // decides the size.
        if (sp.getBoolean("checkbox_input_analog_pad_key", true)) {
            buttonId = R.drawable.input_btn_stick_bg;
        }  else {
            buttonId = R.drawable.input_btn_dpad;
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // With inScaled false, the returned width and height are the bitmap's own pixels rather
        // than density-scaled ones; the other layout helpers do the same.
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), buttonId, opt);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Only the dimensions are needed, so the pixel memory is released at once.
        bitmap.recycle();

        rect.left = 30;
        rect.right = rect.left + width;
        if("PSX".equals("WSC")) {
            rect.top = startButton.top + startButton.height() - height;
        }else {
            // Example: A top 500 and height 80 give a centre of 540, so a 200-pixel-tall control
            // gets top 440 and bottom 640.
            rect.top = aButton.top + aButton.height()/2 - height/2;
        }
        rect.bottom = rect.top + height;

        if(upDown) {
            // Example: a height of 200 moves top 440 to 220 and bottom 640 to 420, putting the box
            // above the default position with a 20-pixel gap.
            rect.top -= height + 20;
            rect.bottom -= height + 20;
        }

        return rect;
    }

    /**
     * Call when rectangle of the pad key should be updated.
     */
    private void updateBinding() {
        // Key codes without an entry in keyMap give a null mode here, and
        // saveDataManager.getVideoConfig receives that null.
        ScaleMode mode = keyMap.get(String.valueOf(keyCode));
        // Orientation selects which saved set is read, so portrait and landscape keep separate
        // positions for the same key.
        currentBinding = saveDataManager.getVideoConfig(mode, getOrientation());
        // A -1 in any coordinate counts as not configured, and the default layout is computed
        // instead.
        if (currentBinding.left != -1
                && currentBinding.top != -1
                && currentBinding.right != -1
                && currentBinding.bottom != -1) {
            touchRect.set(currentBinding.left, currentBinding.top, currentBinding.right, currentBinding.bottom);
            // Example: saved top 100, bottom 400 and baseHeight 150 give scale 2.0. This is float
            // division, so a baseHeight of 0 yields Infinity or NaN rather than throwing.
            scale = (currentBinding.bottom - currentBinding.top) / (float)baseHeight;
        }
        else {
            scale = 1.0f;
            /*  Didn't find any user configured data, call layout to
                calculate the default. */
            switch (keyCode) {
                case 0:
                    touchRect = layoutAButton();
                    break;
                case 1:
                    touchRect = layoutBButton();
                    break;
                case 24:
                    touchRect = layoutCButton();
                    break;
                case 12:
                    touchRect = layoutXButton();
                    break;
                case 13:
                    touchRect = layoutYButton();
                    break;
                case 25:
                    touchRect = layoutZButton();
                    break;
                case 28:
                    touchRect = layoutABButton();
                    break;
                case 14:
                    touchRect = layoutLButton();
                    break;
                case 15:
                    touchRect = layoutRButton();
                    break;
                case 26:
                    touchRect = layoutL2Button();
                    break;
                case 27:
                    touchRect = layoutR2Button();
                    break;
                case 29:
                    touchRect = layoutL3Button();
                    break;
                case 30:
                    touchRect = layoutR3Button();
                    break;
                case 2:
                    touchRect = layoutStartButton();
                    break;
                case 3:
                    touchRect = layoutSelectButton();
                    break;
                case 16:
                    touchRect = layoutArrowRect(false);
                    break;
                case 17:
                    touchRect = layoutArrowRect(true);
                    break;
                default:
                    Log.e(tag, "invalid key code in updateBinding()");
                    // Unknown codes get an empty rectangle at the origin, written into the
                    // existing touchRect object.
                    touchRect.set(0, 0, 0, 0);
                    break;
            }

            // Copies the default back into currentBinding so getCurrentBinding reports the
            // rectangle actually in use. This changes the object returned by getVideoConfig.
            currentBinding.left = touchRect.left;
            currentBinding.top = touchRect.top;
            currentBinding.right = touchRect.right;
            currentBinding.bottom = touchRect.bottom;
        }
    }

    /**
     * Position the A button on screen.
     * @return the touch rectangle on screen.
     */
    private Rect layoutAButton() {
        Rect rect = new Rect();
        int buttonId = 0;

        Rect start = layoutStartButton();

        buttonId = R.drawable.input_btn_a;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), buttonId, opt);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.recycle();

        // Right edge sits 30 pixels in from the display edge; the bottom sits a quarter height
        // above Start's top. Example: screenWidth 1280, Start top 680 and an 80x80 bitmap give
        // left 1170, top 500, bottom 580.
        rect.left = screenWidth - width - 30;
        rect.top = start.top - (height * 2) - (height / 4);
        rect.right = rect.left + width;
        rect.bottom = rect.top + height;

        return rect;
    }

    /**
     * Position the B button on screen.
     * @return the touch rectangle on screen.
     */
    private Rect layoutBButton() {
        Rect rect = new Rect();
        int buttonId = 0;

        Rect aButton = layoutAButton();

        buttonId = R.drawable.input_btn_b;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), buttonId, opt);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.recycle();

        // Below-left of A: the right edge meets A's left and the top meets A's bottom. With A at
        // 1170..1250 by 500..580 and an 80x80 B, B spans 1090..1170 by 580..660.
        rect.right = aButton.left;
        rect.left = rect.right - width;
        rect.top = aButton.bottom;
        rect.bottom = rect.top + height;

        return rect;
    }

    /**
     * Position the combined A+B button between the A and B buttons.
     * @return the touch rectangle on screen.
     */
    private Rect layoutABButton() {
        Rect rect = new Rect();
        int buttonId = 0;

        Rect aButton = layoutAButton();
        // Both helpers are recomputed here, and layoutBButton computes A again. No result is
        // cached, so every call decodes its bitmaps anew.
        Rect bButton = layoutBButton();

        buttonId = R.drawable.input_btn_a;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), buttonId, opt);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.recycle();

        // The horizontal centre is halfway between B's and A's centres. Example: B centre 1130 and
        // A centre 1210 give 1170; subtracting half of an 80-pixel width gives left 1130.
        rect.left = bButton.left + (bButton.width() / 2);
        rect.left += ((aButton.left + (aButton.width()/2)) - rect.left)/2;
        rect.left -= width/2;
        rect.right = rect.left + width;
        // The vertical offset from A's top uses half of A's width. Example: 500 + 40 gives top
        // 540.
        rect.top = aButton.top + (aButton.width()/2);
        rect.bottom = rect.top + height;

        return rect;
    }

    /**
     * Position the C button on screen.
     * @return the touch rectangle on screen.
     */
    private Rect layoutCButton() {
        Rect rect = new Rect();
        int buttonId = 0;

        Rect bButton = layoutBButton();

        buttonId = R.drawable.input_btn_c;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), buttonId, opt);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.recycle();

        // Left of B with a gap of a quarter of C's width, sharing B's top. Example: B left 1090
        // and a 80-pixel C give right 1070 and left 990.
        rect.right = bButton.left - (width/4);
        rect.left = rect.right - width;
        rect.top = bButton.top;
        rect.bottom = rect.top + height;

        return rect;
    }

    /**
     * Position the X button on screen.
     * @return the touch rectangle on screen.
     */
    private Rect layoutXButton() {
        Rect rect = new Rect();
        int buttonId = 0;

        Rect aButton = layoutAButton();
        Rect bButton = layoutBButton();

        buttonId = R.drawable.input_btn_x;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), buttonId, opt);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.recycle();

        // Above A, right-aligned with B's right edge, with its bottom on A's top. Example: B right
        // 1170, A top 500 and an 80x80 X give 1090..1170 by 420..500.
        rect.right = bButton.right;
        rect.left = rect.right - width;
        rect.bottom = aButton.top;
        rect.top = rect.bottom - height;

        return rect;
    }

    /**
     * Position the Y button on screen.
     * @return the touch rectangle on screen.
     */
    private Rect layoutYButton() {
        Rect rect = new Rect();
        int buttonId = 0;

        Rect xButton = layoutXButton();
        Rect aButton = layoutAButton();

        buttonId = R.drawable.input_btn_y;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), buttonId, opt);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.recycle();

        // Left of X, but the top is taken from A rather than from X.
        rect.right = xButton.left;
        rect.left = rect.right - width;
        rect.top = aButton.top;
        rect.bottom = rect.top + height;

        return rect;
    }

    /**
     * Position the Z button on screen.
     * @return the touch rectangle on screen.
     */
    private Rect layoutZButton() {
        Rect rect = new Rect();
        int buttonId = 0;

        Rect yButton = layoutYButton();

        buttonId = R.drawable.input_btn_z;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), buttonId, opt);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.recycle();

        // Left of Y with a quarter-width gap, sharing Y's top.
        rect.right = yButton.left - (width/4);
        rect.left = rect.right - width;
        rect.top = yButton.top;
        rect.bottom = rect.top + height;

        return rect;
    }

    /**
     * Position the R button on screen.
     * @return the touch rectangle on screen.
     */
    private Rect layoutRButton() {
        Rect rect = new Rect();
        int buttonId = 0;
        int spacer = 0;

        // R is positioned from the X button.
        Rect xButton = layoutXButton();

        buttonId = R.drawable.input_btn_r;
        spacer = 30;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), buttonId, opt);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.recycle();

        // Right edge is 30 pixels in from the display edge; the bottom sits half its own height
        // above X's top. Example: X top 420 and a 100x40 R give bottom 400, top 360, left 1150.
        rect.left = screenWidth - width - spacer;
        rect.right = rect.left + width;
        rect.bottom = xButton.top - (height/2);
        rect.top = rect.bottom - height;

        return rect;
    }

    /**
     * Position the L button on screen.
     * @return the touch rectangle on screen.
     */
    private Rect layoutLButton() {
        Rect rect = new Rect();
        int buttonId = 0;
        int spacer = 0;

        Rect rButton = layoutRButton();

        buttonId = R.drawable.input_btn_l;
        spacer = 30;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), buttonId, opt);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.recycle();

        // Mirrors R on the left edge: 30 pixels in and sharing R's top, with its bottom taken from
        // its own height.
        rect.left = spacer;
        rect.right = rect.left + width;
        rect.top = rButton.top;
        rect.bottom = rect.top + height;

        return rect;
    }

    /**
     * Position the R2 button on screen.
     * @return the touch rectangle on screen.
     */
    private Rect layoutR2Button() {
        Rect rect = new Rect();
        int buttonId = 0;

        Rect rButton = layoutRButton();

        buttonId = R.drawable.input_btn_r2;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), buttonId, opt);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.recycle();

        // Left of R with a gap of a quarter of R2's width, sharing R's top.
        rect.right = rButton.left - (width/4);
        rect.left = rect.right - width;
        rect.top = rButton.top;
        rect.bottom = rect.top + height;

        return rect;
    }

    /**
     * Position the L2 button on screen.
     * @return the touch rectangle on screen.
     */
    private Rect layoutL2Button() {
        Rect rect = new Rect();
        int buttonId = 0;

        Rect lButton = layoutLButton();

        buttonId = R.drawable.input_btn_l2;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), buttonId, opt);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.recycle();

        // Right of L with a gap of a quarter of L2's width, sharing L's top.
        rect.left = lButton.right + (width/4);
        rect.right = rect.left + width;
        rect.top = lButton.top;
        rect.bottom = rect.top + height;

        return rect;
    }

    /**
     * Position the R3 button on screen.
     * @return the touch rectangle on screen.
     */
    private Rect layoutR3Button() {
        Rect rect = new Rect();
        int buttonId = 0;

        Rect r2Button = layoutR2Button();

        buttonId = R.drawable.input_btn_r3;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), buttonId, opt);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.recycle();

        // Left of R2 with a quarter-width gap. The default therefore depends on the whole chain
        // R2, R, X, A, B and Start.
        rect.right = r2Button.left - (width/4);
        rect.left = rect.right - width;
        rect.top = r2Button.top;
        rect.bottom = rect.top + height;

        return rect;
    }

    /**
     * Position the L3 button on screen.
     * @return the touch rectangle on screen.
     */
    private Rect layoutL3Button() {
        Rect rect = new Rect();
        int buttonId = 0;

        Rect l2Button = layoutL2Button();

        buttonId = R.drawable.input_btn_l3;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), buttonId, opt);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.recycle();

        // Right of L2 with a quarter-width gap, sharing its top.
        rect.left = l2Button.right + (width/4);
        rect.right = rect.left + width;
        rect.top = l2Button.top;
        rect.bottom = rect.top + height;

        return rect;
    }

    /**
     * Position the START button on screen.
     * @return the touch rectangle on screen.
     */
    private Rect layoutStartButton() {
        Rect rect = new Rect();
        int buttonId = 0;

        buttonId = R.drawable.input_btn_start;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), buttonId, opt);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.recycle();

        // The left edge is 20 pixels right of the display centre, and the bottom is flush with the
        // display bottom. Example: 1280x720 with a 100x40 bitmap gives 660..760 by 680..720. Every
        // other default except Select is derived from this position.
        rect.left = (screenWidth/2) + 20;
        rect.right = rect.left + width;
        rect.top = screenHeight - height;
        rect.bottom = rect.top + height;

        return rect;
    }

    /**
     * Position the SELECT button on screen.
     * @return the touch rectangle on screen.
     */
    private Rect layoutSelectButton() {
        Rect rect = new Rect();
        int buttonId = 0;

        buttonId = R.drawable.input_btn_select;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), buttonId, opt);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.recycle();

        // Mirrors Start: the right edge sits 20 pixels left of the centre. Example: width 1280 and
        // a 100-pixel bitmap give 520..620.
        rect.left = (screenWidth/2) - (width) - 20;
        rect.right = rect.left + width;
        rect.top = screenHeight - height;
        rect.bottom = rect.top + height;

        return rect;
    }

    /**
     * Get the current screen orientation. Used to determine where the user saved layout data was set.
     * @return Orientation.PORTRAIT or Orientation.LANDSCAPE.
     */
    private InputConfig.Orientation getOrientation() {
        InputConfig.Orientation orientation = InputConfig.Orientation.PORTRAIT;

        // Only ORIENTATION_LANDSCAPE maps to LANDSCAPE. Portrait, undefined and any other value
        // fall back to PORTRAIT.
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = InputConfig.Orientation.LANDSCAPE;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
            case Configuration.ORIENTATION_UNDEFINED:
            default:
                orientation = InputConfig.Orientation.PORTRAIT;
                break;
        }

        return orientation;
    }

    /**
     * @return the current rectangle of the touch area of the pad key.
     */
    public InputConfig.LayoutRect getCurrentBinding() {
        // Null until setLayoutSize has run once; after that, the rectangle most recently chosen by
        // updateBinding.
        return currentBinding;
    }

    /**
     * Call when this layout size is known.
     * @param baseWidth width that corresponds to a scale of 1.0.
     * @param baseHeight height that corresponds to a scale of 1.0.
     * @param width display width.
     * @param height display height.
     */
    public void setLayoutSize(int baseWidth, int baseHeight, int width, int height) {
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
        screenWidth = width;
        screenHeight = height;

        // Must come after the field assignments, because both the scale computation and the
        // default layouts read them. Calling this again re-reads the orientation and saved data.
        updateBinding();
    }
}
