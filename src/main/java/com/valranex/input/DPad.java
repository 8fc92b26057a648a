package com.valranex.input;

import android.content.Context;

/**
 * The eight-way direction pad. Its images are the pad, then the pad pressed up, right, down,
 * left, up-right, down-right, down-left and up-left. mask holds the direction being touched.
 */
public class DPad extends InputButton {
    private static final int[] IMAGE_BITS = {0, UP, RIGHT, DOWN, LEFT, UP | RIGHT, DOWN | RIGHT, DOWN | LEFT, UP | LEFT};

    /** 1 when the touch has just moved onto a new direction, so the pad vibrates. */
    public int vibrate;

    /** The second pad (key code 17) uses the four bits above the first pad's. */
    private final int shift;
    private int held;

    public DPad(Context context, int keyCode, int[] resIds) {
        super(context, keyCode, 0, resIds);
        shift = (keyCode == 17) ? 4 : 0;
    }

    /**
     * Hit test that also takes the touched direction into mask; the dead centre is no hit.
     */
    @Override
    public boolean contains(int x, int y) {
        int dir = 0;
        if (super.contains(x, y)) {
            dir = direction(x - touchRect.centerX(), y - touchRect.centerY(), touchRect.width() / 8) << shift;
        }
        if (dir != 0) {
            vibrate = (dir != held) ? 1 : 0;
            held = dir;
        } else if (x < 0) {
            // A lifted pointer (TouchController puts it at -1, -1): the next press vibrates again.
            held = 0;
        }
        mask = dir;
        return dir != 0;
    }

    @Override
    protected void drawImages() {
        int index = 0;
        for (int i = 0; i < IMAGE_BITS.length; i++) {
            if (IMAGE_BITS[i] == mask >> shift) {
                index = i;
            }
        }
        drawImage(index, touchRect);
    }
}
