/*
 * Stores placement rectangles for the game screen and for each pad input, separately for portrait
 * and landscape, in a private SharedPreferences file. Each value has its own key, built from the
 * target, the orientation and the field name. getVideoConfig reads the five values back and falls
 * back to -1 edges and visible true. setVideoSettings writes the visible flag and the four edges
 * in one edit. resetVideoSettings empties the whole file.
 */
package com.valranex.video;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 画面とパッド入力の配置設定（向き別）を保持するクラス
 */
public class InputConfig {

    /** 配置の対象：ゲーム画面と各パッド入力 */
    public enum ScaleMode {
        MAIN_SCREEN,
        INPUT_A, INPUT_B, INPUT_C, INPUT_X, INPUT_Y, INPUT_Z,
        INPUT_L, INPUT_R, INPUT_L2, INPUT_R2, INPUT_L3, INPUT_R3,
        INPUT_START, INPUT_SELECT, INPUT_ARROW_KEY, INPUT_ARROW_KEY_Y, INPUT_AB
    }

    /** 画面の向き */
    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    /** 保存された矩形。未保存の辺は -1 */
    public static class LayoutRect {
        public int left = -1;
        public int top = -1;
        public int right = -1;
        public int bottom = -1;
        public boolean visible = true;
    }

    private static final String PREFS_NAME = "prefs_video_settings";

    private final SharedPreferences prefs;

    public InputConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String key(ScaleMode mode, Orientation orientation, String name) {
        // The enum constants' names form the key, so INPUT_A, PORTRAIT and "left" give
        // "INPUT_A_PORTRAIT_left". Renaming a constant leaves its saved values unreachable.
        return mode + "_" + orientation + "_" + name;
    }

    /**
     * 保存された配置を取得する。未保存なら各辺 -1。
     */
    public LayoutRect getVideoConfig(ScaleMode mode, Orientation orientation) {
        LayoutRect rect = new LayoutRect();
        rect.left = prefs.getInt(key(mode, orientation, "left"), -1);
        rect.top = prefs.getInt(key(mode, orientation, "top"), -1);
        rect.right = prefs.getInt(key(mode, orientation, "right"), -1);
        rect.bottom = prefs.getInt(key(mode, orientation, "bottom"), -1);
        rect.visible = prefs.getBoolean(key(mode, orientation, "visible"), true);
        return rect;
    }

    /**
     * 配置を保存する。left/top/right/bottom は矩形の左/上/右/下。
     */
    public void setVideoSettings(ScaleMode mode, Orientation orientation,
            boolean visible, int scaleFactor, int left, int top,
            int right, int bottom, float scale) {
        // All five values go in one editor, so they are committed together. apply writes to disk
        // in the background, but a following getVideoConfig already sees the new values.
        prefs.edit()
                .putBoolean(key(mode, orientation, "visible"), visible)
                .putInt(key(mode, orientation, "left"), left)
                .putInt(key(mode, orientation, "top"), top)
                .putInt(key(mode, orientation, "right"), right)
                .putInt(key(mode, orientation, "bottom"), bottom)
                .apply();
    }

    /**
     * 全ての配置設定を消去する。
     */
    public void resetVideoSettings() {
        // This removes every key in this file, for all targets and both orientations, so each rect
        // then reads back as -1 edges and visible.
        prefs.edit().clear().apply();
    }
}
