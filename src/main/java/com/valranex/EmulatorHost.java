package com.valranex;

import android.app.Activity;

/**
 * Holds the activity that hosts the running emulator until the game ends.
 */
public class EmulatorHost {
    private Activity activity;

    /**
     * @param activity the activity running the game
     */
    public EmulatorHost(Activity activity) {
        this.activity = activity;
    }

    /**
     * Let go of the activity when the game ends.
     */
    public void release() {
        activity = null;
    }
}
