package com.valranex;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valranex.ads.BannerAd;
import com.valranex.ads.SmartBanner;
import com.valranex.cheat.CheatManager;
import com.valranex.input.EmuRunner;
import com.valranex.input.GameOptionMenuDialog;
import com.valranex.storage.ControllerDao;
import com.valranex.storage.ControllerSetting;
import com.valranex.utility.CpuFeatures;
import com.valranex.utility.PlatformConfig;
import com.valranex.utility.Utility;
import com.google.android.gms.ads.AdSize;
import com.matsuemulator.psxlite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Emulator Activity
 */
public class SecondActivity extends AppCompatActivity implements
        GameOptionMenuDialog.GameOptionMenuListener {
    private final String TAG = SecondActivity.class.getSimpleName();

    private boolean saveOnExit;
    private SharedPreferences prefs;
    private AudioManager audioManager;
    private SaveDataManager saveManager;
    private SmartBanner smartBanner;
    private BannerAd bannerAd;
    private NotificationManager notificationManager;
    private CheatManager cheatManager;

    private String romPath;
    private static EmulatorHost emulatorHost;
    private Handler handler;
    private Toast toast = null;
    private EmuRunner core;

    private boolean newStart;
    private String quickStatePath;
    private String mode;
    private Boolean dialogShowing;
    private boolean cheatsEnabled;
    private List<ControllerSetting> inputMappings;

    /** for multi-disk games */
    private List<String> swappedDisks;
    private String initialRomPath;

    /** for the Rewind function */
    private boolean rewindEnabled;

    /**
     * fast-forward settings
     */
    private boolean fastForwardOn;
    private double fastForwardSpeed;

    /** Tracks whether any focus event has occured since onCreate() was last called. */
    private boolean firstFocusDone;

    private final int requestStateSaveCode = 0;
    private final int requestStateLoadCode = 1;
    private final int requestCheatCode = 2;
    private final int requestDiskSwapCode = 3;

    /**
     * Convert an Android button code into bitmasks that the core will understand.
     *
     * @param code      specifies to which Android key we pressed.
     * @param setting   the device key setting object
     * @return a bitmask with a single bit flipped for the specified button
     */
    private int keyToButtonBit(int code, ControllerSetting setting) {
        int button;

        // The first eight key slots map to single bits 1 through 128. Every result is a single
        // power of two, so the core can OR and clear them per port. A code that matches nothing
        // returns 0, and callers treat 0 as "not a game button".
        if (code == setting.getButton(5)) {
            button = 32;
        } else if (code == setting.getButton(4)) {
            button = 16;
        } else if (code == setting.getButton(6)) {
            button = 64;
        } else if (code == setting.getButton(7)) {
            button = 128;
        } else if (code == setting.getButton(0)) {
            button = 1;
        } else if (code == setting.getButton(1)) {
            button = 2;
        } else if (code == setting.getButton(2)) {
            button = 4;
        } else if (code == setting.getButton(3)) {
            button = 8;
        } else if ("PSX".equals("WSC")) {
            if (code == setting.getButton(8)) {
                return 256;
            } else if (code == setting.getButton(9)) {
                return 512;
            } else if (code == setting.getButton(10)) {
                return 1024;
            } else if (code == setting.getButton(11)) {
                return 2048;
            } else {
                return 0;
            }
        } else if ("PSX".equals("GBA")) {
            if (code == setting.getButton(14)) {
                return 16384;
            } else if (code == setting.getButton(15)) {
                return 32768;
            } else {
                return 0;
            }
        } else if ("PSX".equals("SNES")) {
            if (code == setting.getButton(14)) {
                return 16384;
            } else if (code == setting.getButton(15)) {
                return 32768;
            } else if (code == setting.getButton(12)) {
                return 4096;
            } else if (code == setting.getButton(13)) {
                return 8192;
            } else {
                return 0;
            }
        } else if ("PSX".equals("PSX")) {
            // The PSX-only slots 26, 27, 29 and 30 map to bits 262144 to 2097152, above the shared
            // slots 12 to 15, which map to bits 4096 to 32768.
            if (code == setting.getButton(29)) {
                return 1048576;
            } else if (code == setting.getButton(30)) {
                return 2097152;
            } else if (code == setting.getButton(26)) {
                return 262144;
            } else if (code == setting.getButton(27)) {
                return 524288;
            } else if (code == setting.getButton(14)) {
                return 16384;
            } else if (code == setting.getButton(15)) {
                return 32768;
            } else if (code == setting.getButton(12)) {
                return 4096;
            } else if (code == setting.getButton(13)) {
                return 8192;
            } else {
                return 0;
            }
        } else if ("PSX".equals("MD")) {
            if (code == setting.getButton(24)) {
                return 65536;
            } else if (code == setting.getButton(25)) {
                return 131072;
            } else {
                return 0;
            }
        } else {
            return 0;
        }

        return button;
    }

    /**
     * Strip extension from file name.
     *
     * @param str   a file name whose extension is to be stripped
     * @return a String containing the file name without extension
     */
    private String stripExtension(String str) {
        String filename;

        // A dot at position 0 counts as part of the name, so ".rc" stays ".rc". "game.bin" becomes
        // "game", and only the last extension is removed.
        int pos = str.lastIndexOf('.');
        if ((pos == -1) || (pos == 0)) {
            filename = str;
        } else {
            filename = str.substring(0, pos);
        }

        return filename;
    }

    /**
     * Attempt to set up a tool bar complete with buttons.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // "auto_hide" gives a translucent bar (alpha 64) that starts hidden. Any other value
            // gives a fully transparent bar that stays shown.
            boolean autoHide = prefs.getString("list_layout_toolbar_key", "auto_hide").equals("auto_hide");

            int color = Color.BLACK;
            ColorDrawable colorDrawable = new ColorDrawable(color);

            if (autoHide) {
                colorDrawable.setAlpha(64);
            } else {
                colorDrawable.setAlpha(0);
            }

            toolbar.setBackgroundDrawable(colorDrawable);

            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(false);

                /* load save state button */
                findViewById(R.id.ib_load_quick_state).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        quickLoad();
                    }
                });

                /* save state button */
                findViewById(R.id.ib_save_quick_state).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        quickSave();
                    }
                });

                /* playback button */
                findViewById(R.id.ib_play_back).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRewindDialog();
                    }
                });

                /* speedy play button */
                findViewById(R.id.ib_speedy_play).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int speed = toggleFastForward();
                        TextView speedTextView = findViewById(R.id.ib_speedy_play_text);
                        speedTextView.setText("x" + String.valueOf(speed));
                    }
                });

                if (autoHide) {
                    actionBar.hide();
                }
            }
        }
    }

    /**
     * Wait some number of milliseconds, to let the rest of the world catch up with what's happening.
     *
     * @param ms the number of milliseconds to wait
     */
    private synchronized void waitMillis(long ms) {
        // wait() requires the monitor, which is why this method is synchronized. An interrupt only
        // logs and returns early.
        try {
            wait(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Show a notification showing that a game is active.
     *
     * @param activityClass  the parent activity to be restored when the notification is tapped
     */
    private void showGameNotification(Class<?> activityClass) {
        int icon;
        String contentTitle, contentText, tickerText;
        long when;

        /* get game title from ROM filename */
        String romTitle = stripExtension((new File(romPath)).getName());

        Intent notificationIntent = new Intent(getApplicationContext(), activityClass);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContentIntent(contentIntent);

        tickerText = romTitle;
        contentTitle = "Pocket Emulator";
        contentText = romTitle + getString(R.string.string_playing);
        when = System.currentTimeMillis();
        icon = getNotificationIcon();

        builder.setTicker(tickerText);
        builder.setSmallIcon(icon);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setWhen(when);
        builder.setAutoCancel(false);

        // Other notifications from the app are cleared before posting. Id 1 is the id that
        // cancelGameNotification() removes.
        cancelAllNotifications();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, builder.build());
    }

    /**
     * Show a quick Toast.
     *
     * @param msg       the string to display
     * @param length    the length for the toast to be shown: Toast.LENGTH_LONG or Toast.LENGTH_SHORT
     */
    private void showToast(String msg, int length) {
        /* clear the old toast */
        if (toast != null) {
            // The previous toast is cancelled first, so quick messages replace each other instead
            // of queueing.
            toast.cancel();
        }

        toast = Toast.makeText(getApplicationContext(), msg, length);
        toast.show();
    }

    /**
     * Handle all key events.
     *
     * @param event the key event that occurred
     *
     * @return returns true if we handled some inputs from the user, false otherwise
     */
    private boolean handleKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        String descriptor;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            InputDevice dev = event.getDevice();

            if (dev == null) {
                descriptor = "";
            } else {
                descriptor = dev.getDescriptor();

                if (descriptor == null) {
                    descriptor = "";
                }
            }
        } else {
            /* API level is below 16, use empty string as descriptor */
            descriptor = "";
        }

        int handled = 0;
        /* determine the appropriate inputs and joypad mapping */
        for (int i = 0; i < inputMappings.size(); i++) {
            ControllerSetting setting = inputMappings.get(i);

            // Mappings are matched by device descriptor. An empty descriptor (no device, no
            // descriptor, or API 15 and below) matches only mappings stored with an empty
            // descriptor.
            if (setting.isEnabled() && setting.getControllerId().equals(descriptor)) {
                // Several mappings can match the same device, and each one is processed. One event
                // can press buttons on more than one port.
                int button = 0;      // reset button when looking at a new setting

                if (action == KeyEvent.ACTION_DOWN) {
                    // The special functions (menu, screenshot, save, load, fast forward, playback)
                    // react only on key down. Key up for these codes falls through to
                    // keyToButtonBit(), which finds no bit for them in the checks below, so
                    // nothing is released.
                    if (keyCode == setting.getButton(23)) {    // Menu
                        // As with BACK, the first Menu press only reveals the action bar, and a
                        // press while it is visible opens the in-game menu.
                        if (isActionBarShowing()) {
                            showGameOptionMenu();
                        }
                        showActionBarBriefly();
                        handled++;
                    } else if (keyCode == setting.getButton(22)) {    // Screenshot
                        takeScreenshot();
                        handled++;
                    } else if (keyCode == setting.getButton(18)) {    // Quick save
                        quickSave();
                        handled++;
                    } else if (keyCode == setting.getButton(19)) {    // Quick load
                        quickLoad();
                        handled++;
                    } else if (keyCode == setting.getButton(21)) {    // Fast forward
                        toggleFastForward();
                        handled++;
                    } else if (keyCode == setting.getButton(20)) {    // Playback
                        showRewindDialog();
                        handled++;
                    } else {
                        button = keyToButtonBit(keyCode, setting);

                        if (button != 0) {
                            /* pass the key code to the emulator */
                            int port = setting.getPlayer();
                            core.pressInput(port, button);
                            handled++;
                        }
                    }
                } else if (action == KeyEvent.ACTION_UP) {
                    button = keyToButtonBit(keyCode, setting);

                    if (button != 0) {
                        int port = setting.getPlayer();
                        core.releaseInput(port, button);
                        handled++;
                    }
                }

                // Any enabled mapping for this device marks the event as handled, even when the
                // key matched neither a function nor a button. This keeps unmapped keys of a
                // mapped controller away from the system.
                if (handled == 0) {
                    handled++;
                }
            }
        }

        return handled > 0;
    }

    /**
     * Get full path to the memory card file, or "none" if that memory card slot is disabled.
     *
     * @param romPath   the file path to the game
     * @param slot      the slot number (1-based)
     * @return a full path to the memory card file, or "none" if that slot is disabled
     */
    private String getMemoryCardPath(String romPath, int slot) {
        // An unknown slot preference falls back to "all". With base path "x/game", slot 1 yields
        // "x/game1.mcr" and a disabled slot yields "none".
        String key = prefs.getString("list_memory_card_active_slot_key", "all");

        String saveFilePath = saveManager.getSaveFilePath(romPath, SaveDataManager.SaveDataType.KEY_MCD_DATA, 0);
        String slot1, slot2;

        switch (key) {
            case "slot1":
                slot1 = saveFilePath + "1.mcr";
                slot2 = "none";
                break;
            case "slot2":
                slot2 = saveFilePath + "2.mcr";
                slot1 = "none";
                break;
            case "none":
                slot1 = slot2 = "none";
                break;
            case "all":
            default:
                slot1 = saveFilePath + "1.mcr";
                slot2 = saveFilePath + "2.mcr";
                break;
        }

        // Any slot other than 1 returns the slot 2 path.
        return slot == 1 ? slot1 : slot2;
    }

    /**
     * Temporarily show the action bar, before hiding it after a few seconds.
     */
    private void showActionBarBriefly() {
        ActionBar actionBar = getSupportActionBar();
        // The hide is scheduled only when the bar was hidden. Pressing again while it is visible
        // does not extend the 10 s.
        if (actionBar != null && !actionBar.isShowing()) {
            actionBar.show();

            /* Hide the action bar after 10s have passed. */
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActionBar abar = getSupportActionBar();
                    if (abar != null && abar.isShowing()) {
                        abar.hide();
                    }
                }
            }, 10 * 1000);
        }
    }

    /**
     * Return the state of the action bar's visibility.
     *
     * @return true if the action bar is visible, else false
     */
    private boolean isActionBarShowing() {
        ActionBar actionBar = getSupportActionBar();
        return actionBar != null && actionBar.isShowing();
    }

    /**
     * Show the in-game option menu.
     */
    private void showGameOptionMenu() {
        GameOptionMenuDialog dialog = new GameOptionMenuDialog();
        dialog.setListener(this);
        dialog.setMode(mode);
        dialog.show(getFragmentManager(), "GameOptionMenuDialog");
    }

    /**
     * Load the input mappings.
     */
    private void loadInputMappings() {
        ControllerDao controllerDao = new ControllerDao(this);
        inputMappings = controllerDao.getAllControllers();
    }

    /**
     * Apply the A/B button repeat settings; values below 2 are raised to 2.
     */
    private void applyRepeatSettings() {
        int repeat;

        // Resetting this makes the next focus gain run the audio start in onWindowFocusChanged().
        firstFocusDone = false;

        /* reset the player mode */
        core.setInputPort(0);

        // Integer.parseInt throws on a non-numeric preference. Values below 2 are replaced by 2,
        // so the core never gets a repeat of 0 or 1.
        String aRepeatRate = prefs.getString("list_input_a_repeat_key", "2");
        repeat = Integer.parseInt(aRepeatRate);
        if (repeat < 2) {
            aRepeatRate = "2";
        }
        core.setAutoRepeatRate(0, Integer.parseInt(aRepeatRate));

        String bRepeatRate = prefs.getString("list_input_b_repeat_key", "2");
        repeat = Integer.parseInt(bRepeatRate);
        if (repeat < 2) {
            bRepeatRate = "2";
        }
        core.setAutoRepeatRate(1, Integer.parseInt(bRepeatRate));
    }

    /**
     * Tell the core that we'd like to start it.
     */
    private void startCore() {
        core.createComponents();
    }

    /**
     * Apply whichever game settings we have determined the user would like to have.
     */
    private void applyGameSettings() {
        // This creates a new core, so it must run before startCore() and before anything else that
        // calls core.
        int region = -1;
        FrameLayout frameLayout = findViewById(R.id.frame_layout_top);

        core = new EmuRunner(this, handler, frameLayout);
        fastForwardOn = false;
        try {
            // Float.parseFloat accepts a trailing "f", so the default "2.0f" parses to 2.0. An
            // unparsable value falls back to 1, and fast forward then toggles between x1 and x1.
            fastForwardSpeed = Float.parseFloat(prefs.getString("list_fast_forward_key", "2.0f"));
        } catch (NumberFormatException e) {
            fastForwardSpeed = 1;
        }
        quickStatePath = saveManager.getSaveFilePath(romPath, SaveDataManager.SaveDataType.KEY_STATE_SAVE_DATA, 0);
        core.setPaused(false);
        dialogShowing = false;

        cheatsEnabled = prefs.getBoolean("checkbox_other_cheat_enable", true);

        // This compares two string constants, so the path is never set for this PSX build. PSX
        // saves go through the memory card paths below instead.
        if (!"PSX".equals("PSX")) {
            String saveData = saveManager.getSaveFilePath(romPath, SaveDataManager.SaveDataType.KEY_SAVE_DATA, 0);
            core.setSaveDataFile(saveData);
        }

        /* the following tasks depend on what platform we are dealing with */
        core.initEngine();

        /* GAMEBOY SPECIFIC SETTINGS */
        if ("PSX".equals("GBC")) {

            /* palette type */
            String paletteType = prefs.getString("list_video_palette_key", "0");
            core.setOption("gameset_gb_palette", paletteType);
            String hwType = prefs.getString("list_hw_type_key", "0");
            core.setOption("gameset_gb_hwtype", hwType);
            String sgbBorder = prefs.getBoolean("checkbox_core_sgb_border_key", true) ?
                    "true" : "false";
            core.setOption("gameset_gb_sgb_borders", sgbBorder);
        }

        /* NES SPECIFIC SETTINGS */
        else if ("PSX".equals("NES")) {
            String showOverscan = prefs.getBoolean("checkbox_core_show_overscan_t", false) ?
                    "true" : "false";
            core.setOption("opt_overscan", showOverscan);
            String biosPath = saveManager.getBiosFile();
            core.setOption("gameset_set_bios_path", biosPath);
        }

        /* PSX SPECIFIC SETTINGS */
        else if ("PSX".equals("PSX")) {
            String memoryCard1 = getMemoryCardPath(romPath, 1);
            String memoryCard2 = getMemoryCardPath(romPath, 2);
            core.loadMemoryCard(memoryCard1, memoryCard2);

            // "on" replaces the BIOS path with "none". "auto", "off" and any other value keep the
            // file from saveManager.
            String biosHle = prefs.getString("list_bios_hle_key", "auto");
            String biosPath = saveManager.getBiosFile();
            switch (biosHle) {
                case "auto":
                    break;
                case "on":
                    biosPath = "none";
                    break;
                case "off":
                    break;
            }
            core.setOption("gameset_set_bios_path", biosPath);

            // Without NEON both NEON options are forced off, whatever the preferences say.
            if (CpuFeatures.isSupportNeon()) {
                if (prefs.getBoolean("checkbox_core_gpu_upscaling_key", false)) {
                    core.setOption("gameset_psx_neon_enhancement", "enabled");
                } else {
                    core.setOption("gameset_psx_neon_enhancement", "disabled");
                }

                if (prefs.getBoolean("checkbox_core_gpu_speedhack_key", false)) {
                    core.setOption("gameset_psx_neon_no_main", "enabled");
                } else {
                    core.setOption("gameset_psx_neon_no_main", "disabled");
                }
            } else {
                core.setOption("gameset_psx_neon_enhancement", "disabled");
                core.setOption("gameset_psx_neon_no_main", "disabled");
            }

            if (prefs.getBoolean("checkbox_core_spu_reverb_key", false)) {
                core.setOption("gameset_psx_spu_reverb", "on");
            } else {
                core.setOption("gameset_psx_spu_reverb", "off");
            }

            String spuInterpolation = prefs.getString("list_core_spu_interpolation_key", "off");
            core.setOption("gameset_psx_spu_interpolation", spuInterpolation);

            String regionKey = prefs.getString("list_region_key", "auto");
            // An unknown region key leaves region at -1. The mapping below turns -1, 0 and 1 all
            // into "NTSC"; only 3 gives "Automatic" and only 4 gives "PAL".
            switch (regionKey) {
                case "auto":
                    region = 3;
                    break;
                case "jap":
                    region = 0;
                    break;
                case "usa":
                    region = 1;
                    break;
                case "eur":
                    region = 4;
                    break;
            }

            String regionName;
            switch (region) {
                case 3:
                    regionName = "Automatic";
                    break;
                case 4:
                    regionName = "PAL";
                    break;
                default:
                    regionName = "NTSC";
                    break;
            }
            core.setOption("gameset_region", regionName);

            String frameSkip = prefs.getString("list_core_frame_skip_key", "0");
            core.setOption("gameset_frame_skip", frameSkip);
        }

        /* WONDERSWAN SPECIFIC SETTINGS */
        else if ("PSX".equals("WSC")) {
            String name = prefs.getString("settings_core_personal_data_name_key", "");
            int year = prefs.getInt("settings_core_personal_data_birthday_year_key", 1970);
            int month = prefs.getInt("settings_core_personal_data_birthday_month_key", 1);
            int day = prefs.getInt("settings_core_personal_data_birthday_day_key", 1);
            String sex = prefs.getString("list_settings_core_personal_data_sex_key", "");
            String blood = prefs.getString("list_settings_core_personal_data_blood_key", "");

            int sexKey = 0, bloodKey = 0;

            if (sex.equals("male")) {
                sexKey = 1;
            } else if (sex.equals("female")) {
                sexKey = 2;
            }

            if (blood.equals("A")) {
                bloodKey = 1;
            } else if (blood.equals("B")) {
                bloodKey = 2;
            } else if (blood.equals("O")) {
                bloodKey = 3;
            } else if (blood.equals("AB")) {
                bloodKey = 4;
            }

            core.initEepRom(name, year, month, day, sexKey, bloodKey);
        }

        core.loadRom(romPath);

        /* Rewind */
        int rewind = Integer.parseInt(prefs.getString("list_rewind_key", "0"));
        if (rewind == 0) {
            rewindEnabled = false;
        } else {
            rewindEnabled = true;
        }

        // Playback data from an earlier session is deleted before its path is fetched. The rewind
        // buffer always starts empty, and onDestroy deletes it again.
        saveManager.deleteSaveData(romPath, SaveDataManager.SaveDataType.KEY_PLAY_BACK_STATE_SAVE_DATA, 0);
        String rewindPath = saveManager.getSaveFilePath(romPath, SaveDataManager.SaveDataType.KEY_PLAY_BACK_STATE_SAVE_DATA, 0);

        if (rewindPath != null) {
            core.setPlaybackStateSave(rewindEnabled, rewind, rewindPath);
        }

        /* show fps */
        core.setShowFps(prefs.getBoolean("checkbox_other_debug_show_fps", false));
        core.setAutoSkip(prefs.getBoolean("checkbox_audio_check_under_run_key", true));
    }

    /**
     * Set the orientation of the emulation screen using the settings we pull out of the app's
     * preferences storage.
     */
    private void applyOrientation() {
        int orientation;
        String rotationKey = prefs.getString("list_settings_layout_direction_key", "auto");

        if (rotationKey.equals("auto")) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else if (rotationKey.equals("portrait")) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        setRequestedOrientation(orientation);
    }

    /**
     * Apply whichever audio settings we have determined the user would like to have.
     */
    private void applyAudioSettings() {
        int volume = Integer.parseInt(prefs.getString("list_audio_volume_key", "100"));
        int delay = Integer.parseInt(prefs.getString("list_audio_delay_key", "1"));
        boolean audioMuted = !prefs.getBoolean("checkbox_audio_active_key", true);

        core.startAudio(audioManager, delay, volume, audioMuted);

        /* frame skip mode */
        String frameSkipMode = prefs.getString("list_video_frame_skip_mode_key", "auto");
        core.setFrameSkip(frameSkipMode);
        core.setBootMode(mode);

        /* BIOS mode: start without loading a state */
        if (mode.equals("BIOS")) {
            core.startThread();

        } else {
            /* load save states */
            if (!newStart) {
                core.loadStateFile(quickStatePath);
            }

            loadCheats();

            /* start core */
            core.startThread();
        }
    }

    // SHOW A DIALOG BEFORE RESET
    private void showResetDialog() {
        dialogShowing = true;
        core.setPaused(true);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.item_playing_menu_reset))
                .setMessage(getString(R.string.item_playing_menu_reset_message))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialogShowing = false;
                        core.setPaused(false);
                        return;
                    }
                })
                .setPositiveButton(getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialogShowing = false;
                        core.setPaused(false);
                        /* emulator reset function */
                        core.requestReset();
                        loadCheats();
                    }
                })
                .show();
    }

    /**
     * Show a dialog that can conditionally save the game when the user exits.
     */
    private void showExitDialog() {
        dialogShowing = true;
        core.setPaused(true);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.item_playing_menu_exit))
                .setMessage(getString(R.string.item_playing_menu_exit_message))
                .setCancelable(false)
                .setNeutralButton(getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialogShowing = false;
                        core.setPaused(false);
                        return;
                    }
                })
                .setNegativeButton(getString(R.string.item_playing_menu_exit_without_save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        saveOnExit = false;
                        finish();
                    }
                })
                .setPositiveButton(getString(R.string.item_playing_menu_exit_with_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        saveOnExit = true;
                        finish();
                    }
                })
                .show();
    }

    /**
     * Tell the core that we would like to halt the emulator.
     */
    private void stopCore() {
        /* tell the core to stop */
        if (core.isRunning()) {
            waitMillis(500);
            core.stopThread();
            /* stop and exit */
            if (!mode.equals("BIOS") &&
                    saveOnExit) {
                core.saveStateFile(quickStatePath);
            }

            core.releaseEngine();
        }
    }

    /**
     * Get the notification icon. Based on the Android version, return either the launcher icon
     * or something more generic.
     *
     * @return id to the notification icon resource
     */
    private int getNotificationIcon() {
        // On Lollipop and later the separate ic_games icon is used, and ic_launcher on earlier
        // versions.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_games : R.drawable.ic_launcher;
    }

    /**
     * Cancel all current notifications.
     */
    private void cancelAllNotifications() {
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Cancel the current notification.
     */
    private void cancelGameNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(1);
        }
    }

    /**
     * Save game using quick slot method.
     */
    private void quickSave() {
        String msg = getString(R.string.string_quick_save_store);
        showToast(msg, Toast.LENGTH_SHORT);
        core.saveStateFile(quickStatePath);
    }

    /**
     * Load game from quick slot.
     */
    private void quickLoad() {
        String msg = getString(R.string.string_quick_save_load);
        showToast(msg, Toast.LENGTH_SHORT);
        core.loadStateFile(quickStatePath);
    }

    /**
     * Take a screenshot and save it to the device memory.
     */
    private void takeScreenshot() {
        Bitmap screenshot = core.captureScreen();

        /* If we don't have a bitmap yet, do nothing */
        if (screenshot != null) {
            /* get game title from ROM filename */
            String romTitle = stripExtension((new File(romPath)).getName());

            /* snapshot file name */
            SaveDataManager.ImageFormat format;
            String snapshotFormat = prefs.getString("list_other_snap_shot_format_key", "JPEG");
            switch (snapshotFormat) {
                case "PNG":
                    format = SaveDataManager.ImageFormat.PNG;
                    break;

                case "JPEG":
                default:
                    format = SaveDataManager.ImageFormat.JPEG;
                    break;
            }

            String snapshotFilePath = saveManager.saveImage(romTitle, screenshot, format);

            String toastMessage = getResources().getString(R.string.string_snap_shot) + "\n\r" + snapshotFilePath;
            showToast(toastMessage, Toast.LENGTH_LONG);
        }
    }

    /**
     * Toggle fast-forward play speed on or off.
     */
    private int toggleFastForward() {
        // The core is paused for about 300 ms around the speed change. The toast text is built
        // before the flag flips, so it shows the speed being switched to.
        core.setPaused(true);
        waitMillis(300);

        double speed = 1;

        if (!fastForwardOn) {
            speed = fastForwardSpeed;
        }

        String speedChange = getResources().getString(R.string.string_speedy_play_msg) + "(x" + speed + ")";
        fastForwardOn = !fastForwardOn;
        showToast(speedChange, Toast.LENGTH_SHORT);
        core.setSpeed(speed);
        core.setPaused(false);

        // The returned value is truncated for the toolbar label, so a speed of 2.5 shows as "x2".
        return (int)speed;
    }

    /**
     * Show a dialog that provides a slider that the user can use to "rewind" time.
     */
    private void showRewindDialog() {
        if (!rewindEnabled) {
            showToast(getResources().getString(R.string.string_playback_invalid_msg), Toast.LENGTH_LONG);

        } else {
            MaterialDialog.Builder mDialog = new MaterialDialog.Builder(this);

            mDialog
                .title(R.string.settings_core_playback_title)
                .customView(R.layout.custom_view_rewind, false)
                .cancelable(false)
                .positiveText(getString(R.string.string_ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction action) {
                        core.setPlaybackPreview(false);
                        // The core stays paused if another dialog (reset, exit, controller) set
                        // dialogShowing, so closing this dialog cannot resume the game behind it.
                        if (!dialogShowing) {
                            core.setPaused(false);
                        }

                        materialDialog.dismiss();
                    }
                })
                .negativeText(getString(R.string.string_cancel))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction action) {
                        // Cancel asks for a rewind of 0 before leaving rewind mode. OK leaves
                        // rewind mode without that call, keeping the position chosen on the
                        // slider.
                        core.setPlaybackState(0);
                        core.setPlaybackPreview(false);
                        if (!dialogShowing) {
                            core.setPaused(false);
                        }

                        materialDialog.dismiss();
                    }
                });

            final MaterialDialog dialog = mDialog.build();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.BOTTOM | Gravity.CENTER;
            params.alpha = 0.7f;

            final TextView rewindTimeText = (TextView) dialog.getCustomView().findViewById(R.id.tv_rewind_time);
            SeekBar rewindSeekBar = (SeekBar) dialog.getCustomView().findViewById(R.id.sb_rewind_seek_bar);
            rewindSeekBar.setMax(core.getPlaybackStateCount());
            rewindSeekBar.setProgress(rewindSeekBar.getMax());
            rewindSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The seek bar starts at its maximum, so full progress means no rewind. Moving
                    // left increases rewind = max - progress. Each step is shown as 0.25 s, so a
                    // rewind of 8 reads "-2.0sec".
                    int rewind = seekBar.getMax() - progress;
                    Log.d(TAG, "rewind time = " + rewind);
                    // Returning to the maximum position sends no rewind call, so the core keeps
                    // the last rewound frame until OK or Cancel.
                    if (rewind != 0) {
                        core.setPlaybackState(rewind);
                    }
                    rewindTimeText.setText(String.valueOf(-0.25 * rewind) + "sec");
                }
            });

            // The core is paused and put into rewind mode before the dialog appears, so slider
            // moves act on a halted core.
            core.setPaused(true);
            core.setPlaybackPreview(true);
            dialog.show();
        }
    }

    /**
     * Load cheat codes that the emulator should use when running the game.
     */
    private void loadCheats() {
        // clearCheats runs before the null check. Missing lists therefore leave the core with no
        // cheats rather than stale ones.
        if (cheatsEnabled) {
            cheatManager = new CheatManager(getApplicationContext(), romPath);
            cheatManager.load(false);
            ArrayList<String> cheatList = cheatManager.codes;
            ArrayList<Boolean> enabledList = cheatManager.enabledList;

            /* reset the CHEAT list */
            core.clearCheatCodes();

            if (cheatList == null || enabledList == null) {
                return;
            }

            // add all the ENABLED cheats
            for (int i = 0; i < cheatList.size(); i++) {
                if (enabledList.get(i)) {
                    String splitBy = System.getProperty("line.separator");
                    String[] codes = cheatList.get(i).split(splitBy);
                    for (int j = 0; j < codes.length; j++) {
                        core.addCheatCode(codes[j]);
                    }
                }
            }
        }
    }

    /**
     * Check with the settings, then set up and show the virtual gamepad dialog.
     */
    private void showControllerDialog() {
        dialogShowing = true;
        core.setPaused(true);

        // The third checkbox, player mode, is offered only where
        // PlatformConfig.supportsPlayerSelect() is true. Both variants set dialogShowing so that
        // onResume() does not unpause behind the dialog.
        if (PlatformConfig.supportsPlayerSelect()) {
            /* Controller dialog is checkbox group */
            String[] controller = new String[3];
            boolean[] controller_select = new boolean[3];

            /* Set text labels */
            controller[0] = getString(R.string.item_playing_menu_controller_checkbox_a_button_repeat_message);
            controller[1] = getString(R.string.item_playing_menu_controller_checkbox_b_button_repeat_message);
            controller[2] = getString(R.string.item_playing_menu_controller_checkbox_player_message);

            /* Set initial selection */
            controller_select[0] = core.isAutoRepeatOn(0);
            controller_select[1] = core.isAutoRepeatOn(1);
            controller_select[2] = core.getInputPort() == 1;

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.item_playing_menu_controller))
                    .setMultiChoiceItems(controller, controller_select, new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                            /* Deal with updated preference (item) */
                            switch (whichButton) {
                                case 0:
                                    core.setAutoRepeatOn(0, isChecked);
                                    break;

                                case 1:
                                    core.setAutoRepeatOn(1, isChecked);
                                    break;

                                case 2:
                                    core.setInputPort(isChecked ? 1 : 0);
                                    break;
                            }
                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialogShowing = false;
                            core.setPaused(false);
                            return;
                        }
                    })
                    .setCancelable(false)
                    .show();

        } else {
            /* Controller dialog is checkbox group */
            String[] controller = new String[2];
            boolean[] controller_select = new boolean[2];

            /* Set text labels */
            controller[0] = getString(R.string.item_playing_menu_controller_checkbox_a_button_repeat_message);
            controller[1] = getString(R.string.item_playing_menu_controller_checkbox_b_button_repeat_message);

            /* Set initial selection */
            controller_select[0] = core.isAutoRepeatOn(0);
            controller_select[1] = core.isAutoRepeatOn(1);

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.item_playing_menu_controller))
                    .setMultiChoiceItems(controller, controller_select, new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                            /* Deal with updated preference (item) */
                            switch (whichButton) {
                                case 0:
                                    core.setAutoRepeatOn(0, isChecked);
                                    break;

                                case 1:
                                    core.setAutoRepeatOn(1, isChecked);
                                    break;
                            }
                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialogShowing = false;
                            core.setPaused(false);
                            return;
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Set up the ad banner at the top of the main layout.
     */
    private void setupAdBanner() {
        LinearLayout layout = findViewById(R.id.main_layout);
        if (layout == null) {
            return;
        }

        // The second condition compares two constants and is always false, so the network type
        // alone picks the banner. bannerAd is created once and reused on later calls.
        if (saveManager.getAdWarningLevel() > 0
                || "ADMOB".equals("ADFURIKUN")) {

            if (bannerAd == null) {
                bannerAd = new BannerAd(this, Utility.isTablet(this));

                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bannerAd.getHeight());

                layout.addView(bannerAd.getAdView(), 0, params);
            }
        } else {
            /* remove ad banner */
            if (smartBanner != null) {
                layout.removeView(smartBanner.getView());
            }

            int bannerHeight;
            Configuration config = getResources().getConfiguration();

            /* Calculate banner hight */
            if (Utility.isTablet(this)) {
                bannerHeight = 90;
            } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                bannerHeight = 50;
            } else {
                bannerHeight = 32;
            }

            int bannerWidth = AdSize.SMART_BANNER.getWidth();
            AdSize adSize = new AdSize(bannerWidth, bannerHeight);
            smartBanner = new SmartBanner(this, getString(R.string.admob_banner_id), adSize, "SecondActivity");
            layout.addView(smartBanner.getView(), 0);
            smartBanner.loadAd();
        }
    }

    /**
     * Get the height of our ad banner after it is scaled upon the current device.
     *
     * @return the height of the ad banner that is currently displayed (0 if it is not shown)
     */
    private int getAdHeight() {
        int height = 0;

        if (saveManager.getAdWarningLevel() > 0
                || "ADMOB".equals("ADFURIKUN")) {
            if (bannerAd != null) {
                height = bannerAd.getAdView().getHeight();
            }
        } else {
            if (smartBanner != null) {
                height = smartBanner.getView().getHeight();
            }
        }

        return height;
    }

    /**
     * When an option in the in-game option menu is selected, call the relevant function.
     *
     * @param optionId  the ID of the option which was selected
     */
    @Override
    public void onOptionSelected(int optionId) {
        switch (optionId) {
            /* screenshot */
            case R.id.item_playing_menu_screen_shot:
                takeScreenshot();
                break;

            /* disk swap */
            case R.id.item_playing_menu_change_disk:
                Intent swapActivity = new Intent(getApplicationContext(), PsxDiskSwapActivity.class);
                int disks = core.getDiskCount();
                // With more than one disk, the swap screen offers index selection within the
                // loaded image. Otherwise it lists all files.
                swapActivity.putExtra("SWAP_MODE", disks > 1 ? "index" : "all");
                swapActivity.putExtra("SWAP_MAX_INDEX", disks);
                startActivityForResult(swapActivity, requestDiskSwapCode);
                break;

            /* state load */
            case R.id.item_playing_menu_load:
                Intent stateLoadActivity = new Intent(getApplicationContext(), StateSaveActivity.class);
                stateLoadActivity.putExtra("ROM_FILE_PATH", romPath);
                stateLoadActivity.putExtra("TYPE", "load");
                startActivityForResult(stateLoadActivity, requestStateLoadCode);
                break;

            /* state save */
            case R.id.item_playing_menu_save:
                Intent stateSaveActivity = new Intent(getApplicationContext(), StateSaveActivity.class);
                stateSaveActivity.putExtra("ROM_FILE_PATH", romPath);
                stateSaveActivity.putExtra("TYPE", "save");
                startActivityForResult(stateSaveActivity, requestStateSaveCode);
                break;

            /* cheat */
            case R.id.item_playing_menu_cheat:
                Intent cheatActivity = new Intent(getApplicationContext(), CheatActivity.class);
                cheatActivity.putExtra("ROM_FILE_PATH", romPath);
                startActivityForResult(cheatActivity, requestCheatCode);
                break;

            /* Quick switch menu of keyboard/gamepad abilities of each player */
            case R.id.item_playing_menu_controller:
                showControllerDialog();
                break;

            /* reset */
            case R.id.item_playing_menu_reset:
                showResetDialog();
                break;

            /* Back to game list */
            case R.id.item_playing_menu_exit:
                showExitDialog();
                break;
        }
    }

    /**
     * Route key events to the game input mapping first, then handle the BACK and volume keys.
     *
     * @param event the key event that occurred
     *
     * @return true only for non-down events that were neither cancelled nor handled as game input
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        /* Ignore events that have been cancelled or handled as game input. */
        if (!event.isCanceled() && !handleKeyEvent(event)) {
            // Non-down events that were not game input return true. ACTION_DOWN events fall
            // through and return false, even after the volume or BACK handling below.
            if (action != KeyEvent.ACTION_DOWN) {
                result = true;
            } else {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        core.adjustVolume(1);
                        break;

                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        core.adjustVolume(-1);
                        break;

                    /* BACK key is reserved to launching in-game menu */
                    case KeyEvent.KEYCODE_BACK:
                        /* if the action bar is already visible, show the in-game menu instead */
                        if (isActionBarShowing()) {
                            showGameOptionMenu();
                        }

                        showActionBarBriefly();
                        break;
                }
            }
        }

        return result;
    }

    /**
     * Make sure to clean up anything that needs to be cleaned before we exit the activity.
     */
    @Override
    public void finish() {
        // The snapshot and the quick state are saved only when the user chose "exit with save" (or
        // never opened the exit dialog, since onCreate sets saveOnExit to true) and the session is
        // not a BIOS boot. The screenshot is taken before stopCore() shuts the core down.
        if (!mode.equals("BIOS") &&
                saveOnExit) {
            Bitmap screen = core.captureScreen();
            String name = (new File(romPath)).getName();
            saveManager.saveStateImage(name, screen, 0);
        }

        stopCore();
        emulatorHost.release();

        /* If multi-disks, share memory cards between disk images */
        if ("PSX".equals("PSX") &&
                !mode.equals("BIOS")) {
            // For multi-disk games, the memory cards of the disk the session started with are
            // copied over the cards of every disk swapped in during the session. Each swapped-in
            // disk then starts its next session with the same saves. This runs after stopCore(),
            // so the copies take the card files as they are after shutdown.
            String oldFilePath1 = getMemoryCardPath(initialRomPath, 1);
            String oldFilePath2 = getMemoryCardPath(initialRomPath, 2);

            // swappedDisks gets one entry per swap, so a disk swapped in twice is copied to twice.
            // The source paths come from initialRomPath, not from the current romPath.
            for (int i = 0; i < swappedDisks.size(); i++) {
                String newFilePath1 = getMemoryCardPath(swappedDisks.get(i), 1);
                String newFilePath2 = getMemoryCardPath(swappedDisks.get(i), 2);
                Utility.copyFile(oldFilePath1, newFilePath1);
                Utility.copyFile(oldFilePath2, newFilePath2);

                Log.d(TAG, "MemoryCard copy from " + oldFilePath1 + " to " + newFilePath1);
                Log.d(TAG, "MemoryCard copy from " + oldFilePath2 + " to " + newFilePath2);
            }
        }

        core.setPaused(false);
        dialogShowing = false;

        cancelAllNotifications();

        Intent intent = new Intent(getApplicationContext(), GameStartActivity.class);
        setResult(RESULT_OK, intent);

        super.finish();
    }

    /**
     * Handle the results of other activities called by this.
     *
     * @param requestCode   The integer request code originally supplied to startActivityForResult
     * @param resultCode    The integer result code returned by the child activity through its setResult
     * @param data          An Intent carrying the result extras
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            switch (requestCode) {
                // The request codes are those of the startActivityForResult calls in
                // onOptionSelected(). A cancelled child activity leaves the game unchanged.
                case requestStateSaveCode:
                    /* save to slot x */
                    int saveSlot = (Integer) bundle.get("STATE_SELECTED_SLOT");
                    String name = (new File(romPath)).getName();
                    // The old slot data is deleted before the thumbnail and the new state are
                    // written to the same slot.
                    saveManager.deleteSaveData(romPath, SaveDataManager.SaveDataType.KEY_STATE_SAVE_DATA, saveSlot);
                    saveManager.saveStateImage(name, core.captureScreen(), saveSlot);
                    String savePath = saveManager.getSaveFilePath(romPath, SaveDataManager.SaveDataType.KEY_STATE_SAVE_DATA, saveSlot);
                    core.saveStateFile(savePath);
                    showToast(getString(R.string.string_save_done), Toast.LENGTH_SHORT);
                    break;

                case requestStateLoadCode:
                    /* state load */
                    int loadSlot = (Integer) bundle.get("STATE_SELECTED_SLOT");
                    String loadStatePath = (String) bundle.get("STATE_SELECTED_FILE");

                    /* is the state-file exist? */
                    if (loadStatePath != null && new File(loadStatePath).exists()) {
                        core.loadStateFile(loadStatePath);
                        showToast("Slot" + loadSlot + getString(R.string.string_save_load), Toast.LENGTH_SHORT);
                    }
                    break;

                case requestCheatCode:
                    /* update cheat list */
                    loadCheats();
                    break;

                case requestDiskSwapCode:
                    String selected = (String) bundle.get("SWAP_FILE");
                    int index = bundle.getInt("SWAP_INDEX");

                    // Swapping to a new image file also moves the quick-save path to that disk and
                    // records the disk for the memory card copy in finish(). A null file with an
                    // index below 0 changes nothing.
                    if (selected != null) {
                        romPath = selected;
                        quickStatePath = saveManager.getSaveFilePath(romPath, SaveDataManager.SaveDataType.KEY_STATE_SAVE_DATA, 0);
                        core.requestDiskChange(romPath, -1);
                        swappedDisks.add(romPath);
                    } else {
                        if (index >= 0) {
                            core.requestDiskChange(null, index);
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Handle any changes to the device configuration that occur while this activity is in focus.
     *
     * @param config    new device configuration
     */
    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);

        if (PlatformConfig.shouldShowAds(this)) {
            setupAdBanner();
        }
    }

    /**
     * Initialization tasks that should be done when this Activity is first created.
     *
     * @param savedInstanceState    Bundle of saved fields
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_second);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        saveManager = new SaveDataManager(this);

        setupToolbar();

        if (PlatformConfig.shouldShowAds(this)) {
            setupAdBanner();
        }

        /* get rom name passed from another activity */
        Intent intent = getIntent();
        romPath = intent.getStringExtra("ROM_FILE");
        newStart = intent.getBooleanExtra("NEW_START", false);
        mode = intent.getStringExtra("MODE");
        handler = new Handler();
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        /* cheat module */
        cheatManager = new CheatManager(this, romPath);

        /* create EmulatorHost */
        emulatorHost = new EmulatorHost(this);

        // The starting disk is kept apart from romPath, which changes on disk swaps, so finish()
        // knows which memory cards to copy.
        initialRomPath = romPath;
        swappedDisks = new ArrayList<>();

        // saveOnExit starts as true, so leaving without the exit dialog still saves the state.
        saveOnExit = true;

        // Order matters here: applyGameSettings() creates the core, startCore() follows, and
        // applyRepeatSettings() needs the core and resets firstFocusDone. Emulation itself starts
        // later, on first window focus.
        applyGameSettings();
        applyOrientation();

        /* tell the core to start */
        startCore();

        applyRepeatSettings();
        loadInputMappings();

        /* Hide the navigation buttons */
        Utility.applyImmersiveMode(this);
    }

    /**
     * Stop the core and release resources when this activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopCore();
        cancelGameNotification();

        /* delete recording save data of the starting disk and of every disk swapped in */
        saveManager.deleteSaveData(initialRomPath, SaveDataManager.SaveDataType.KEY_PLAY_BACK_STATE_SAVE_DATA, 0);
        for (String disk : swappedDisks) {
            saveManager.deleteSaveData(disk, SaveDataManager.SaveDataType.KEY_PLAY_BACK_STATE_SAVE_DATA, 0);
        }

        if (PlatformConfig.shouldShowAds(this) && bannerAd != null) {
            bannerAd.destroy();
        }
    }

    /**
     * What to do when this activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        /* pause the core */
        core.setPaused(true);

        if (PlatformConfig.shouldShowAds(this) && bannerAd != null) {
            bannerAd.pause();
        }
    }

    /**
     * When this activity resumes, resume the core if appropriate.
     */
    @Override
    public void onResume() {
        super.onResume();

        /* resume the core if we should */
        if (core.getPaused() && !dialogShowing) {
            core.setPaused(false);
        }

        if (PlatformConfig.shouldShowAds(this) && bannerAd != null) {
            bannerAd.resume();
        }
    }

    /**
     * Pass along user input events, taking into account all of our unique spacing and stuff.
     *
     * @return true if the event was handled by the core, false otherwise
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The raw touch is shifted up by the ad height and, when the bars are shown, the status
        // bar height, so the core sees coordinates starting at its own view. For example, raw y
        // 500 with a 50 px ad and a 24 px bar becomes 426.
        int adHeight = PlatformConfig.shouldShowAds(this) ? this.getAdHeight() : 0;
        int barOffset = Utility.isAllBarsShown(this) ? Utility.getStatusBarHeight(this) : 0;
        event.setLocation(event.getRawX(), event.getRawY() - adHeight - barOffset);

        return core.onTouchEvent(event);
    }

    /**
     * Update the core's focus when we are focused or unfocused.
     *
     * @param hasFocus true if we have focus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only take action at first focus after onCreate.
        if (!firstFocusDone && hasFocus) {
            // Audio setup, state loading, cheats and emulation start wait until the window first
            // has focus. The isRunning check keeps this from starting emulation a second time.
            if (!core.isRunning()) {
                applyAudioSettings();
                showGameNotification(MainActivity.class);
            }

            firstFocusDone = true;
        }

        // Re-apply immersive mode
        Utility.applyImmersiveMode(this);
    }
}
