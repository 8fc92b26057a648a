/*
 * Turns touches on an on-screen game pad into per-player key bitmasks and feeds them to the
 * emulator core. The constructor builds the controls from preferences: A, B, Start, Select, X, Y,
 * L, R, L2, R2, optional L3/R3, an optional combined A+B area, and either an analog stick or a
 * d-pad. onTouchEvent lets TouchController update its touch areas, and updateKeyStates then
 * rebuilds the current player's touch bits. applyKeyState, called separately, merges them with
 * addKeys bits, applies A/B auto-repeat and sends the result to EmuEngine.setKeyState. The arrays
 * hold two player slots, so player indices must be 0 or 1.
 */
package com.valranex.input;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

import com.valranex.EmuEngine;
import com.valranex.touch.TouchController;
import com.matsuemulator.psxlite.R;

import java.util.ArrayList;

public class InputHandler {
    private int vibrateLevel;
    /**
     * Touch-derived bits per player, rebuilt for the current playerIndex on each touch update.
     */
    private int[] keyStates;
    /**
     * Bits set through addKeys and cleared through releaseKeys; touch updates never change them.
     */
    private int[] extKeyStates;
    /**
     * Last mask sent to the engine; its A and B bits carry the auto-repeat phase from frame to
     * frame.
     */
    private int[] outputStates;
    private Context context;
    private Vibrator vibrator;
    /**
     * Time of the last pulse, used by vibrate to space pulses apart.
     */
    private long lastVibrateTime;
    /**
     * Selects which keyStates slot touches write to; it must stay 0 or 1.
     */
    private int playerIndex;
    private boolean autoHide;
    private boolean useStick;
    private InputButton buttonA;
    private InputButton buttonB;
    /**
     * Null unless useStick, which is why every stick access is guarded by useStick.
     */
    private StickPad stick;
    private TouchController touchController;
    private ArrayList<InputButton> buttons;
    private ArrayList<DPad> dpads;
    private SharedPreferences prefs;
    private final String logTag = InputHandler.class.getSimpleName();

    /**
     * Sets enabled on every control only when autoHide is on. Touch input passes true and addKeys
     * passes false; with autoHide off the flags stay as the constructor set them.
     */
    private void setActive(boolean active) {
        if (autoHide) {
            for (int i = 0; i < buttons.size(); i++) {
                buttons.get(i).enabled = active;
            }
            for (int i = 0; i < dpads.size(); i++) {
                dpads.get(i).enabled = active;
            }
            if (useStick) {
                stick.enabled = active;
            }
        }
    }

    // constructor
    public InputHandler(Context context) {
        this.context = context;
        this.touchController = new TouchController(this.context);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        autoHide = false;
        // With the stick on, no d-pad is created; with it off, a d-pad is used and stick stays
        // null.
        useStick = prefs.getBoolean("checkbox_input_analog_pad_key", true);
        keyStates = new int[2];
        extKeyStates = new int[2];
        outputStates = new int[2];
        for (int i = 0; i < 2; i++) {
            keyStates[i] = 0;
            outputStates[i] = 0;
        }
        this.buttons = new ArrayList<>();
        this.dpads = new ArrayList<>();
        playerIndex = 0;
        buttonA = new InputButton(context, 0, 1, R.drawable.input_btn_a, R.drawable.input_btn_a_o);
        buttonB = new InputButton(context, 1, 2, R.drawable.input_btn_b, R.drawable.input_btn_b_o);
        InputButton buttonStart = new InputButton(context, 2, 4, R.drawable.input_btn_start, R.drawable.input_btn_start_o);
        buttons.add(buttonA);
        buttons.add(buttonB);
        buttons.add(buttonStart);
        if (useStick) {
            this.stick = new StickPad(context, 16, new int[]{R.drawable.input_btn_stick_bg, R.drawable.input_btn_stick});
        } else {
            dpads.add(new DPad(context, 16, new int[]{R.drawable.input_btn_dpad, R.drawable.input_btn_dpad_up_o, R.drawable.input_btn_dpad_right_o, R.drawable.input_btn_dpad_down_o, R.drawable.input_btn_dpad_left_o, R.drawable.input_btn_dpad_up_right_o, R.drawable.input_btn_dpad_down_right_o, R.drawable.input_btn_dpad_down_left_o, R.drawable.input_btn_dpad_up_left_o}));
        }

        // The combined area uses mask 3, so pressing it sets bits 1 and 2 together.
        // updateKeyStates and loadAlpha both single it out by that mask.
        if (prefs.getBoolean("checkbox_input_ab_detect_key", true)) {
            buttons.add(new InputButton(context, 28, 3, R.drawable.input_btn_ab, R.drawable.input_btn_ab));
        }

        if ("PSX".equals("WSC")) {
            dpads.add(new DPad(context, 17, new int[]{R.drawable.input_btn_dpad, R.drawable.input_btn_dpad_up_o, R.drawable.input_btn_dpad_right_o, R.drawable.input_btn_dpad_down_o, R.drawable.input_btn_dpad_left_o, R.drawable.input_btn_dpad_up_right_o, R.drawable.input_btn_dpad_down_right_o, R.drawable.input_btn_dpad_down_left_o, R.drawable.input_btn_dpad_up_left_o}));
        } else {
            buttons.add(new InputButton(context, 3, 8, R.drawable.input_btn_select, R.drawable.input_btn_select_o));
        }

        if ("PSX".equals("SNES") || "PSX".equals("PSX")) {
            InputButton buttonX = new InputButton(context, 12, 4096, R.drawable.input_btn_x, R.drawable.input_btn_x_o);
            InputButton buttonY = new InputButton(context, 13, 8192, R.drawable.input_btn_y, R.drawable.input_btn_y_o);
            buttons.add(buttonX);
            buttons.add(buttonY);
        }
        if ("PSX".equals("GBA") || "PSX".equals("SNES") || "PSX".equals("PSX")) {
            InputButton buttonL = new InputButton(context, 14, 16384, R.drawable.input_btn_l, R.drawable.input_btn_l_o);
            InputButton buttonR = new InputButton(context, 15, 32768, R.drawable.input_btn_r, R.drawable.input_btn_r_o);
            buttons.add(buttonL);
            buttons.add(buttonR);
        }
        if ("PSX".equals("MD")) {
            buttons.add(new InputButton(context, 24, 65536, R.drawable.input_btn_c, R.drawable.input_btn_c_o));
            if (prefs.getBoolean("checkbox_core_6button_pad", false)) {
                InputButton buttonZ = new InputButton(context, 25, 131072, R.drawable.input_btn_z, R.drawable.input_btn_z_o);
                InputButton buttonX = new InputButton(context, 12, 4096, R.drawable.input_btn_x, R.drawable.input_btn_x_o);
                InputButton buttonY = new InputButton(context, 13, 8192, R.drawable.input_btn_y, R.drawable.input_btn_y_o);
                buttons.add(buttonX);
                buttons.add(buttonY);
                buttons.add(buttonZ);
            }
        }
        if ("PSX".equals("PSX")) {
            InputButton buttonL2 = new InputButton(context, 26, 262144, R.drawable.input_btn_l2, R.drawable.input_btn_l2_o);
            InputButton buttonR2 = new InputButton(context, 27, 524288, R.drawable.input_btn_r2, R.drawable.input_btn_r2_o);
            buttons.add(buttonL2);
            buttons.add(buttonR2);
            // L3 and R3 are added only when this preference is on.
            if (prefs.getBoolean("checkbox_input_l3r3_key", false)) {
                InputButton buttonL3 = new InputButton(context, 29, 1048576, R.drawable.input_btn_l3, R.drawable.input_btn_l3_o);
                InputButton buttonR3 = new InputButton(context, 30, 2097152, R.drawable.input_btn_r3, R.drawable.input_btn_r3_o);
                buttons.add(buttonL3);
                buttons.add(buttonR3);
            }
        }
        // Must run after every control is in the lists, because loadAlpha only sets alpha on
        // controls present at that point.
        loadAutoHide();
        loadAlpha();
        loadVibrate();

        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).load();
            buttons.get(i).enabled = true;
        }

        for (int i = 0; i < dpads.size(); i++) {
            dpads.get(i).load();
            dpads.get(i).enabled = true;
        }

        if (useStick) {
            stick.load();
            stick.enabled = true;
        }
    }

    /**
     * Integer.parseInt throws if the stored string is not a whole number. vibrator may be null
     * when the service is absent, and vibrate checks for that.
     */
    private void loadVibrate() {
        final String vibrate = prefs.getString("list_input_vibrate_key", "0");
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The list value is the vibration length in milliseconds; 0 (the default) is off.
        vibrateLevel = Integer.parseInt(vibrate);
    }

    private void loadAutoHide() {
        autoHide = prefs.getBoolean("checkbox_auto_hide_virtual_input_key", true);
    }

    /**
     * Maps the 0-100 percent preference to 0-255 with integer math; for example, 50 gives
     * 50*255/100 = 127. The combined A+B area gets 0 regardless of the preference, yet
     * updateKeyStates still tests it for touches.
     */
    private void loadAlpha() {
        int alphaPref = prefs.getInt("pref_vpad_alpha_key", 100);
        int alpha = alphaPref * 255 / 100;
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).mask == 3) {
                buttons.get(i).alpha = 0;
            } else {
                buttons.get(i).alpha = alpha;
            }
        }
        for (int i = 0; i < dpads.size(); i++) {
            dpads.get(i).alpha = alpha;
        }
        if (useStick) {
            stick.alpha = alpha;
        }
    }

    // Update pressed buttons
    private void updateKeyStates() {
        // Only the current player's slot is cleared and rebuilt; the other slot keeps whatever it
        // last held.
        int pIndex = playerIndex;
        keyStates[pIndex] = 0x00;
        // Set once A or B is found pressed. Buttons are checked in list order, and A and B come
        // before the combined area, so a touch on A or B makes this pass skip the combined area.
        boolean aOrBPressed = false;

        for (int i = 0; i < buttons.size(); i++) {
            InputButton button = buttons.get(i);

            boolean isAB = (button.mask == 3);

            if (!isAB || !aOrBPressed) {
                boolean ispress = false;

                // The first enabled touch inside the control counts. Marking it pressed claims it,
                // so the stick loop below ignores it.
                for (TouchController.TouchArea ta : touchController.areas) {
                    if (button.contains(ta.x, ta.y) && ta.enabled) {
                        ispress = true;
                        ta.pressed = true;
                        break;
                    }
                }

                if (ispress) {
                    keyStates[pIndex] |= button.mask;

                    // Vibrates only on the change from released to pressed, not while the button
                    // is held.
                    if (!button.wasPressed) {
                        vibrate();
                    }

                    if (button.mask == 1 || button.mask == 2) {
                        aOrBPressed = true;
                    } else if (isAB) {
                        buttonA.wasPressed = true;
                        buttonB.wasPressed = true;
                    }
                } else {
                    keyStates[pIndex] &= ~button.mask;
                }

                button.wasPressed = ispress;
            }
        }

        for (int j = 0; j < dpads.size(); j++) {
            DPad dpad = dpads.get(j);
            boolean found = false;

            for (TouchController.TouchArea ta : touchController.areas) {
                if (dpad.contains(ta.x, ta.y) && ta.enabled) {
                    found = true;
                    ta.pressed = true;
                    break;
                }
            }

            if (found) {
                keyStates[pIndex] |= dpad.mask;
                // Unlike buttons, the d-pad calls vibrate on every update while it is touched and
                // its vibrate field is positive. vibrate's minimum gap limits how often a pulse
                // actually fires.
                if (dpad.vibrate > 0) {
                    vibrate();
                }
            } else {
                keyStates[pIndex] &= ~dpad.mask;
            }
        }

        if (useStick) {
            boolean found = false;
            // A touch that started inside the stick is remembered by its id and keeps driving the
            // stick after moving outside it. This lasts until that touch area is no longer enabled
            // or no touch is found.
            for (TouchController.TouchArea ta : touchController.areas) {
                // touches already taken by a button or d-pad are skipped
                if (!ta.pressed) {
                    if (ta.enabled) {
                        if (stick.contains(ta.x, ta.y)) {
                            stick.activeId = ta.id;
                            stick.press();
                            found = true;
                        } else if (stick.activeId == ta.id) {
                            stick.press();
                            found = true;
                        }
                    } else if (stick.activeId == ta.id) {
                        stick.activeId = -1;
                    }
                }
            }
            // With no touch on it, the stick bit is cleared, the tracked id is dropped and the
            // stick is released.
            if (found) {
                keyStates[pIndex] |= stick.mask;
            } else {
                keyStates[pIndex] &= ~stick.mask;
                stick.activeId = -1;
                stick.unpress();
            }
        }
    }

    private void vibrate() {
        // Pulses for vibrateLevel ms, at most once per five times that length; for example, 20
        // pulses for 20 ms no more often than every 100 ms. A level of 0 turns vibration off.
        if (vibrator != null && vibrateLevel != 0 && (System.currentTimeMillis() - lastVibrateTime >= vibrateLevel * 5)) {
            vibrator.vibrate(vibrateLevel);
            lastVibrateTime = System.currentTimeMillis();
        }
    }

    /**
     * Calls reset on each control; the stick is skipped unless useStick, since it is null
     * otherwise.
     */
    public void resetButtons() {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).reset();

        }

        for (int i = 0; i < dpads.size(); i++) {
            dpads.get(i).reset();
        }

        if (useStick) {
            stick.reset();
        }
    }

    /**
     * Later touch updates write to this slot; the slot left behind keeps its last bits.
     */
    public void setPlayerIndex(int id) {
        playerIndex = id;
    }

    public void onSurfaceChanged(int width, int height) {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).onSurfaceChanged(width, height);

        }

        for (int i = 0; i < dpads.size(); i++) {
            dpads.get(i).onSurfaceChanged(width, height);
        }

        if (useStick) {
            stick.onSurfaceChanged(width, height);
        }
    }

    /**
     * Ids 0 and 1 select A and B, the only buttons applyKeyState auto-repeats; any other id is
     * only logged.
     */
    public void setAutoRepeatOn(int id, boolean isAutoRepeatOn) {
        switch (id) {
            case 0:
                buttonA.autoRepeat = isAutoRepeatOn;
                break;
            case 1:
                buttonB.autoRepeat = isAutoRepeatOn;
                break;
            default:
                Log.e(logTag, "argument error in setAutoRepeatOn()");
                break;
        }
    }

    /**
     * Order matters: controls are re-enabled, touch areas are updated, and then the key bits are
     * rebuilt from them. The engine hears nothing until applyKeyState runs. The event is always
     * reported as handled.
     */
    public boolean onTouchEvent(MotionEvent event) {
        setActive(true);
        touchController.onTouchEvent(event);
        updateKeyStates();
        return true;
    }

    public void drawButtons() {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).draw();

        }
        for (int i = 0; i < dpads.size(); i++) {
            dpads.get(i).draw();
        }

        if (useStick) {
            stick.draw();
        }

    }

    //Send current key state info to core engine
    public void applyKeyState(int player) {
        // These bits are handled per button below; every other bit is copied as held.
        int autoRepeatMask = (buttonA.mask | buttonB.mask);
        // External bits are merged here, so an A or B press from addKeys also auto-repeats when
        // that button's auto-repeat is on.
        int keys = keyStates[player] | extKeyStates[player];
        // Only A and B take part in auto-repeat; every other held bit, touched or external, passes
        // straight to the engine each frame.
        InputButton[] autoRepeatButtons = new InputButton[]{buttonA, buttonB};
        //Keeps only the auto-repeat keys of the previous state
        outputStates[player] &= autoRepeatMask;

        //Sets the states of non-auto-repeat keys
        outputStates[player] |= keys & ~autoRepeatMask;

        //Update Auto-Repeat
        for (InputButton b : autoRepeatButtons) {
            if (b.autoRepeat) {
                if ((keys & b.mask) > 0) {
                    // Each on or off phase lasts 30/repeatRate frames. For example, rate 5 gives
                    // waitFrames 5: the first held frame turns the bit on, the sixth turns it off,
                    // and the twelfth turns it on again. repeatRate must not be 0.
                    int waitFrames = (30 / (b.repeatRate)) - 1;
                    //Toggle Key
                    if (b.repeatCounts[player] == -1) {
                        // -1 marks a button that was not held last frame, so the first held frame
                        // always sends a press at once.
                        outputStates[player] |= b.mask;
                        b.repeatCounts[player] = 0;
                    }
                    if (b.repeatCounts[player] == waitFrames) {
                        if ((outputStates[player] & b.mask) > 0) {
                            outputStates[player] &= ~b.mask;
                        } else {
                            outputStates[player] |= b.mask;
                        }
                        b.repeatCounts[player] = 0;
                    } else {
                        b.repeatCounts[player]++;
                    }

                } else {
                    // On release the bit is cleared and the counter is reset to -1, so the next
                    // hold starts with an immediate press.
                    outputStates[player] &= ~b.mask;
                    b.repeatCounts[player] = -1;
                }
            } else {
                // With auto-repeat off, the output bit simply follows the held state.
                outputStates[player] &= ~b.mask;
                outputStates[player] |= keys & b.mask;
                b.repeatCounts[player] = -1;
            }
        }

        // Only this call passes keys to the engine; touch handling itself sends nothing.
        EmuEngine.setKeyState(player, outputStates[player]);
    }

    /**
     * Bits set here are kept apart from the touch bits and ORed with them, so a touch update
     * leaves them held until releaseKeys.
     */
    public void addKeys(int player, int mask) {
        extKeyStates[player] |= mask;
        // When autoHide is set, any external key input turns the touch controls off; the next
        // touch turns them back on.
        setActive(false);
    }

    /**
     * Calls release on each control, and on the stick only when it exists.
     */
    public void releaseButtons() {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).release();
        }

        for (int i = 0; i < dpads.size(); i++) {
            dpads.get(i).release();
        }

        if (useStick) {
            stick.release();
        }
    }

    /**
     * Clears only the given external bits; outputStates changes at the next applyKeyState, and the
     * controls are not re-enabled here.
     */
    public void releaseKeys(int player, int mask) {
        extKeyStates[player] &= ~mask;
    }

    /**
     * Ids other than 0 and 1 are logged and read as false.
     */
    public boolean isAutoRepeatOn(int id) {
        boolean result = false;

        switch (id) {
            case 0:
                result = buttonA.autoRepeat;
                break;
            case 1:
                result = buttonB.autoRepeat;
                break;
            default:
                Log.e(logTag, "argument error in isAutoRepeatOn()");
                break;
        }
        return result;
    }

    public int getPlayerIndex() {
        return playerIndex;
    }

    /**
     * applyKeyState divides by this rate, so 0 must not be set for a button whose auto-repeat is
     * on.
     */
    public void setAutoRepeatRate(int id, int rate) {
        switch (id) {
            case 0:
                buttonA.repeatRate = rate;
                break;
            case 1:
                buttonB.repeatRate = rate;
                break;
            default:
                Log.e(logTag, "argument error in setAutoRepeatRate()");
                break;
        }
    }
}
