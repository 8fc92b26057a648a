package com.valranex.input;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;

/**
 * One control of the virtual pad: placed through VirtualPadLayout, hit tested against its touch
 * rectangle and drawn over the game picture from its images (normal, pressed). The drawing runs on
 * the GL thread only, in the renderer's GLES 1 context: reset() makes the textures, draw() draws
 * and release() drops them.
 */
public class InputButton extends VirtualPadLayout {
    /** Direction bits of the pad and the stick, as the core reads them. */
    protected static final int UP = 16;
    protected static final int DOWN = 32;
    protected static final int LEFT = 64;
    protected static final int RIGHT = 128;

    /** Bits this control sets in the key state. */
    public int mask;
    /** Drawn or not (auto hide turns it off). */
    public boolean enabled;
    /** 0 to 255, applied to the images by load(). */
    public int alpha = 255;
    /** Pressed at the last touch update; InputHandler sets it. */
    public boolean wasPressed;
    public boolean autoRepeat;
    /** Toggles per 30 frames while auto repeat holds the key. */
    public int repeatRate;
    /** Frames counted per player since the last toggle, -1 while released. */
    public int[] repeatCounts = {-1, -1};

    protected int[] imageWidth;
    protected int[] imageHeight;

    private final Context context;
    private final int[] resIds;
    private Bitmap[] images;
    private int[] textures;
    private int surfaceHeight;

    public InputButton(Context context, int keyCode, int mask, int normalId, int pressedId) {
        this(context, keyCode, mask, new int[]{normalId, pressedId});
    }

    protected InputButton(Context context, int keyCode, int mask, int[] resIds) {
        super(context, keyCode);
        this.context = context;
        this.mask = mask;
        this.resIds = resIds;
    }

    /**
     * Decodes the images at their pixel size with the alpha applied, each into a square
     * power-of-two bitmap as GLES 1 textures need.
     */
    public void load() {
        images = new Bitmap[resIds.length];
        imageWidth = new int[resIds.length];
        imageHeight = new int[resIds.length];
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Paint paint = new Paint();
        paint.setAlpha(alpha);
        for (int i = 0; i < resIds.length; i++) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resIds[i], opt);
            imageWidth[i] = bitmap.getWidth();
            imageHeight[i] = bitmap.getHeight();
            int size = 1;
            while (size < imageWidth[i] || size < imageHeight[i]) {
                size <<= 1;
            }
            images[i] = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            new Canvas(images[i]).drawBitmap(bitmap, 0, 0, paint);
            bitmap.recycle();
        }
    }

    /**
     * Places the control on a surface of width x height pixels.
     */
    public void onSurfaceChanged(int width, int height) {
        setLayoutSize(imageWidth[0], imageHeight[0], width, height);
        surfaceHeight = height;
    }

    public boolean contains(int x, int y) {
        return touchRect.contains(x, y);
    }

    /**
     * GL thread: makes a texture of each image, cropped to the image and turned upright.
     */
    public void reset() {
        textures = new int[images.length];
        GLES11.glGenTextures(textures.length, textures, 0);
        for (int i = 0; i < textures.length; i++) {
            GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textures[i]);
            GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
            GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
            GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, images[i], 0);
            int[] crop = {0, imageHeight[i], imageWidth[i], -imageHeight[i]};
            GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
        }
    }

    /**
     * GL thread: drops the textures.
     */
    public void release() {
        if (textures != null) {
            GLES11.glDeleteTextures(textures.length, textures, 0);
            textures = null;
        }
    }

    /**
     * GL thread: draws the control unless it is hidden or has no textures yet.
     */
    public void draw() {
        if (enabled && textures != null) {
            drawImages();
        }
    }

    protected void drawImages() {
        drawImage(wasPressed ? 1 : 0, touchRect);
    }

    /**
     * GL thread: draws an image into a rectangle given in view pixels (top-left origin).
     */
    protected void drawImage(int index, Rect rect) {
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textures[index]);
        GLES11Ext.glDrawTexiOES(rect.left, surfaceHeight - rect.bottom, 0, rect.width(), rect.height());
    }

    /**
     * Direction bits of a point (dx, dy) from the centre, in eight sectors of 45 degrees: within
     * 22.5 degrees of an axis only that direction is set. Nothing inside the dead zone.
     */
    protected static int direction(int dx, int dy, int deadZone) {
        if (Math.abs(dx) < deadZone && Math.abs(dy) < deadZone) {
            return 0;
        }
        int bits = 0;
        // tan(22.5 degrees) is about 5/12.
        if (Math.abs(dy) * 12 > Math.abs(dx) * 5) {
            bits |= dy < 0 ? UP : DOWN;
        }
        if (Math.abs(dx) * 12 > Math.abs(dy) * 5) {
            bits |= dx < 0 ? LEFT : RIGHT;
        }
        return bits;
    }
}
