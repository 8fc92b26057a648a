package com.valranex.input;

import android.content.Context;
import android.graphics.Rect;

/**
 * The analog stick drawn as a knob over its base. It follows the pointer that touched it (activeId)
 * even outside the base and sets the direction bits of the knob's offset in mask.
 */
public class StickPad extends InputButton {
    /** Id of the pointer that holds the stick, -1 for none. */
    public int activeId = -1;

    private int lastX;
    private int lastY;
    private int knobX;
    private int knobY;

    public StickPad(Context context, int keyCode, int[] resIds) {
        super(context, keyCode, 0, resIds);
    }

    /**
     * Hit test on the base; the point is kept for press().
     */
    @Override
    public boolean contains(int x, int y) {
        lastX = x;
        lastY = y;
        return super.contains(x, y);
    }

    /**
     * Moves the knob towards the point last given to contains(), no further than the base's edge,
     * and takes the point's direction into mask.
     */
    public void press() {
        int dx = lastX - touchRect.centerX();
        int dy = lastY - touchRect.centerY();
        mask = direction(dx, dy, touchRect.width() / 8);
        int reach = Math.max(0, (touchRect.width() - Math.round(imageWidth[1] * scale)) / 2);
        double length = Math.hypot(dx, dy);
        if (length > reach) {
            dx = (int) (dx * reach / length);
            dy = (int) (dy * reach / length);
        }
        knobX = dx;
        knobY = dy;
    }

    public void unpress() {
        knobX = 0;
        knobY = 0;
        mask = 0;
    }

    @Override
    protected void drawImages() {
        drawImage(0, touchRect);
        int width = Math.round(imageWidth[1] * scale);
        int height = Math.round(imageHeight[1] * scale);
        int left = touchRect.centerX() + knobX - width / 2;
        int top = touchRect.centerY() + knobY - height / 2;
        drawImage(1, new Rect(left, top, left + width, top + height));
    }
}
