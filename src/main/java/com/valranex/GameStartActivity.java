/*
 * Shows a menu for one ROM file, whose path arrives in the ROM_FILE intent extra, along with a
 * quick-save thumbnail, the path text and ads. onCreate must build saveDataManager and romFile
 * before loadThumbnail and setupMenu, since both read them. A tap on a row goes through the
 * ListView listener to handleMenuItem. That method checks for a BIOS where needed, opens
 * confirmation dialogs, or starts other activities for result with request code 1. When one of
 * them returns RESULT_OK, onActivityResult reloads the thumbnail and the enabled states of the
 * menu, queues the rating prompt and may show an interstitial.
 */
package com.valranex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valranex.ads.BannerAd;
import com.valranex.ads.InterstitialAd;
import com.valranex.ads.InterstitialAdLoader;
import com.valranex.ads.NativeAdBanner;
import com.valranex.ads.SmartBanner;
import com.valranex.utility.PlatformConfig;
import com.valranex.utility.Utility;
import com.google.android.gms.ads.AdSize;
import com.matsuemulator.psxlite.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * GameStartActivity provides a menu for selecting and starting the emulation.
 */
public class GameStartActivity extends AppCompatActivity {
    /**
     * Log tag; it is also passed to the native, smart-banner and interstitial-loader ad objects
     * created here.
     */
    private final String TAG = GameStartActivity.class.getSimpleName();

    /**
     * Set to this activity in onCreate, so it is null before then; dialog listeners and launch
     * helpers use it.
     */
    private Context context;
    /**
     * Created with no looper argument during onCreate, so it binds to the main thread and delayed
     * posts such as the rating check run on the UI thread.
     */
    private Handler handler;
    /**
     * The game chosen by the caller; every menu action, the thumbnail lookup and the quick-save
     * check build their paths from it.
     */
    private File romFile;
    /**
     * Kept so that dialogs and onActivityResult can call notifyDataSetInvalidated, which redraws
     * the rows and re-runs isEnabled after save data changes.
     */
    private GameStartActivity.MenuAdapter adapter;
    /**
     * Created in onCreate before ads or the menu are set up, because both read from it.
     */
    private SaveDataManager saveDataManager;

    /**
     * setupInterstitialAd sets only one of this field and interstitialAdLoader, and
     * onActivityResult shows whichever one is non-null.
     */
    private InterstitialAd interstitialAd;
    /**
     * Set only on the banner-panel branch of setupAds; onResume and onDestroy skip it while it is
     * null.
     */
    private BannerAd adPanel;
    private InterstitialAdLoader interstitialAdLoader;

    /**
     * Sets up ad banners or native ads depending on build type, settings, and device type.
     */
    private void setupAds() {
        // If the content view has no main_layout, the method returns and no ad views or banner
        // panel are added.
        LinearLayout layout = findViewById(R.id.main_layout);

        if (layout == null) {
            return;
        }

        // A warning level above zero sends the code to the banner panel instead of Google ads.
        int adWarnings = saveDataManager.getAdWarningLevel();

        // The two operands are different fixed literals, so this flag is false and the branch
        // below depends only on adWarnings.
        boolean useAdFurikun = "ADFURIKUN".equals("ADMOB");

        if (adWarnings <= 0 && !useAdFurikun) {
            // Use Google ads when appropriate
            if (!Utility.isTablet(this)) {
                // Native ad in portrait, smart banner in landscape on a phone
                if (isPortrait()) {
                    // Full width by 80 dp tall, since AdSize heights are given in dp.
                    AdSize adSize = new AdSize(AdSize.FULL_WIDTH, 80);
                    String adUnitId = getString(R.string.admob_native_small_id);
                    NativeAdBanner nativeAd = new NativeAdBanner(this, adUnitId, adSize, TAG);

                    // Index 1 places the ad right after the first child of the layout, so the
                    // layout must already hold at least one child or addView throws.
                    layout.addView(nativeAd.getView(), 1);
                    nativeAd.loadAd();
                } else {
                    SmartBanner adView = new SmartBanner(this, getString(R.string.admob_banner_id), AdSize.SMART_BANNER, TAG);

                    layout.addView(adView.getView(), 1);
                    adView.loadAd();
                }
            } else {
                // Use a larger native ad on a tablet
                if (isPortrait()) {
                    // Portrait tablets get the tallest native ad, 320 dp, from a separate ad unit.
                    AdSize adSize = new AdSize(AdSize.FULL_WIDTH, 320);
                    String adUnitId = getString(R.string.admob_native_large_id);

                    NativeAdBanner nativeAd = new NativeAdBanner(this, adUnitId, adSize, TAG);

                    // On tablets the ad goes in at index 3, so main_layout must already hold at
                    // least three children.
                    layout.addView(nativeAd.getView(), 3);
                    nativeAd.loadAd();
                } else {
                    // Landscape tablets get a shorter 132 dp native ad from the middle-size unit.
                    AdSize adSize = new AdSize(AdSize.FULL_WIDTH, 132);
                    String adUnitId = getString(R.string.admob_native_middle_id);

                    NativeAdBanner nativeAd = new NativeAdBanner(this, adUnitId, adSize, TAG);

                    layout.addView(nativeAd.getView(), 3);
                    nativeAd.loadAd();
                }
            }
        } else {
            // Use the banner panel otherwise
            adPanel = new BannerAd(this, Utility.isTablet(this));

            // The height comes from the panel itself, and the width fills the layout.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adPanel.getHeight());
            // Index 0 puts the panel above every other child of the layout.
            layout.addView(adPanel.getAdView(), 0, params);
        }
    }

    /**
     * Launches the BIOS menu.
     */
    private void launchBios(Context context, String fileName) {
        // Uses the same target activity and request code as launchGame, but in BIOS mode and
        // always as a new start; it does not update LAST_PLAY_GAME.
        Intent intent = new Intent(context, SecondActivity.class);
        intent.putExtra("ROM_FILE", fileName);
        intent.putExtra("NEW_START", true);
        intent.putExtra("MODE", "BIOS");
        startActivityForResult(intent, 1);
    }

    /**
     * Launches an emulation session.
     */
    private void launchGame(Context context, String fileName, boolean newStart) {
        // update recent settings
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Records the game as the last one played before launching; apply writes in the
        // background, so the launch is not held up.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("LAST_PLAY_GAME", fileName);
        editor.apply();

        // SecondActivity receives the path, the new-or-quick flag and MODE NORMAL, in contrast to
        // the BIOS mode used by launchBios.
        Intent intent = new Intent(context, SecondActivity.class);
        intent.putExtra("ROM_FILE", fileName);
        intent.putExtra("NEW_START", newStart);
        intent.putExtra("MODE", "NORMAL");
        // Request code 1 is shared by every activity started here; onActivityResult checks only
        // resultCode, not the request code.
        startActivityForResult(intent, 1);
    }

    /**
     * Opens a confirmation dialog for deleting in-game save data.
     */
    private void confirmDeleteMemoryCard(final String path) {
        // While the activity is finishing, no dialog is built, since there is no longer a window
        // to attach it to.
        if (isFinishing()) {
            return;
        }

        String title;

        // Both literals match, so the memory-card title is the one used.
        if ("PSX".equals("PSX")) {
            title = context.getString(R.string.context_menu_item_remove_memory_card_data);
        } else {
            title = context.getString(R.string.context_menu_item_remove_save_data);
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(context.getString(R.string.string_delete_confirmation))
                .setPositiveButton(context.getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SaveDataManager.SaveDataType type;

                        if ("PSX".equals("PSX")) {
                            // Matches the title choice above, so memory-card data is what gets
                            // deleted.
                            type = SaveDataManager.SaveDataType.KEY_MCD_DATA;
                        } else {
                            type = SaveDataManager.SaveDataType.KEY_SAVE_DATA;
                        }

                        // Slot 0 is passed. The toast text is whatever deleteSaveData returns,
                        // followed by the localized delete message.
                        String message = saveDataManager.deleteSaveData(path, type, 0) + context.getString(R.string.string_delete_message);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(context.getString(R.string.string_cancel), null)
                .show();
    }

    /**
     * Shows a BIOS setup error, offering to open the BIOS selection or to start the game anyway.
     */
    private void showBiosSetupError(final String path, final boolean newStart) {
        // The dialog cannot be cancelled, so the user must press a button. The positive button
        // opens BIOS selection, and the negative button starts the game without a valid BIOS using
        // the same path and newStart.
        new AlertDialog.Builder(GameStartActivity.this)
                .setTitle(getString(R.string.settings_core_bios_setting_error_title))
                .setMessage(getString(R.string.settings_core_bios_setting_error_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.settings_core_bios_setting_error_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Returning from the selector with RESULT_OK refreshes this screen
                                // through onActivityResult; the game is not started automatically
                                // after a BIOS is picked.
                                Intent intent = new Intent(context, PsxFileSelectActivity.class);
                                startActivityForResult(intent, 1);
                            }
                        }
                )
                .setNegativeButton(getString(R.string.settings_core_bios_setting_error_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The user accepts running without a valid BIOS; in the optional
                                // case isBiosAvailable has already reset the stored path to none.
                                launchGame(context, path, newStart);
                            }
                        }
                )
                .show();
    }

    /**
     * Opens a NES BIOS warning if BIOS is required but one is not available.
     */
    private void showNesBiosError() {
        // The dialog has only one button and cannot be cancelled, so the only way out is the BIOS
        // selection screen.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.settings_core_bios_setting_error_title))
                .setMessage(getString(R.string.settings_core_bios_setting_error_message_for_nes))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.settings_core_bios_setting_error_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                Intent intent = new Intent(context, PsxFileSelectActivity.class);
                                startActivityForResult(intent, 1);
                            }
                        }
                )
                .show();
    }

    /**
     * Shows an error that no valid BIOS file is available for starting the BIOS.
     */
    private void showBiosStartError() {
        // Unlike the setup error, the negative button only closes the dialog here; starting the
        // BIOS without a valid file is not offered.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.settings_core_bios_setting_error_title))
                .setMessage(getString(R.string.settings_core_bios_setting_error_message_for_bios_start))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.settings_core_bios_setting_error_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                Intent intent = new Intent(context, PsxFileSelectActivity.class);
                                startActivityForResult(intent, 1);
                            }
                        }
                )
                .setNegativeButton(getString(R.string.string_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                )
                .show();
    }

    /**
     * Dispatches on the entry id assigned in setupMenu. Ids without a case, the headers 0, 3 and
     * 7, do nothing, and the method returns true in every case.
     */
    private boolean handleMenuItem(MenuEntry entry) {
        // The absolute ROM path is what every action and every launched activity receives.
        String path = romFile.getAbsolutePath();

        switch (entry.id) {
            case 1 /* R.string.context_menu_item_start_game_new */:
            case 2 /* R.string.context_menu_item_start_game_quick */: {
                // Id 1 is the new-start entry and id 2 the quick-save entry; for example, tapping
                // id 2 gives newStart false.
                boolean newStart = (entry.id == 1);

                // Both literals match, so this branch is taken. The BIOS is optional here, and a
                // missing one produces a warning dialog rather than a refusal.
                if ("PSX".equals("PSX")) {
                    // Check to see if a valid BIOS file is available
                    // showBiosSetupError will be called if there is no available BIOS

                    if (isBiosAvailable(false)) {
                        launchGame(context, path, newStart);
                    } else {
                        showBiosSetupError(path, newStart);
                    }
                } else if ("PSX".equals("NES")) {
                    // NES games do not require BIOS, unless they are FDS games
                    boolean isFds = Utility.getExtension(romFile.getName()).equalsIgnoreCase("fds");

                    // A zip is opened only when the outer name is not .fds, to see whether the ROM
                    // inside it is.
                    if (!isFds && Utility.isZip(path)) {
                        String fileName = Utility.findRomInZip(romFile);
                        if (fileName != null) {
                            isFds = Utility.getExtension(fileName).equalsIgnoreCase("fds");
                        }
                    }

                    if (isFds) {
                        // FDS games need the 8 KiB BIOS; non-FDS games launch straight away.
                        if (!isNesBiosValid()) {
                            showNesBiosError();
                        } else {
                            launchGame(context, path, newStart);
                        }
                    } else {
                        launchGame(context, path, newStart);
                    }
                } else {
                    launchGame(context, path, newStart);
                }

                break;
            }
            case 4 /* R.string.context_menu_item_remove_memory_card_data */: {
                // Only asks for confirmation; nothing is deleted until the dialog's OK button is
                // pressed.
                confirmDeleteMemoryCard(path);
                break;
            }
            case 5: {
                confirmDeleteQuickSave(path);
                break;
            }
            case 6: {
                confirmDeleteAllStates(path);
                break;
            }
            case 8: {
                // The cheat editor receives the path under its own extra key, ROM_FILE_PATH, not
                // ROM_FILE.
                Intent intent = new Intent(context, CheatActivity.class);
                intent.putExtra("ROM_FILE_PATH", path);
                startActivityForResult(intent, 1);
                break;
            }
            case 9: {
                // Opens BIOS selection directly; a RESULT_OK return refreshes this menu.
                Intent intent = new Intent(context, PsxFileSelectActivity.class);
                startActivityForResult(intent, 1);
                break;
            }
            case 10: {
                // Here the BIOS is required, so isBiosAvailable(true) ignores the HLE mode
                // setting.
                if ("PSX".equals("PSX")) {
                    // Check to see if a valid BIOS file is available
                    // showBiosStartError will be called if there is no available BIOS

                    if (isBiosAvailable(true)) {
                        launchBios(context, path);
                    } else {
                        showBiosStartError();
                    }
                }

                break;
            }
        }

        return true;
    }

    /**
     * Determines whether the required BIOS file is present.
     *
     * @param required Set to true if the BIOS is explicitly required for the action. Set to
     *                 false if the BIOS is optional.
     * @return true if a valid BIOS file is present (or the BIOS is optional and the mode is "on"), false otherwise
     */
    private boolean isBiosAvailable(boolean required) {
        // The mode comes from list_bios_hle_key and defaults to auto; only the value on changes
        // the outcome, and only when the BIOS is optional.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String mode = preferences.getString("list_bios_hle_key", "auto");
        String fileName = saveDataManager.getBiosFile();

        // For a missing file, length returns 0, so the exists check and the size test below both
        // reject it.
        File biosFile = new File(fileName);
        long fileSize = biosFile.length();
        // Valid means exactly 524288 bytes (1024 × 512); for example, a 524289-byte file is
        // rejected.
        boolean validFile = (biosFile.exists() && fileSize == 1024 * 512L);

        Log.d(TAG, "BIOS mode is " + mode);
        Log.d(TAG, "BIOS file is " + validFile);
        Log.d(TAG, "BIOS file size = " + fileSize);

        boolean result;

        // Worked cases: required true returns validFile; required false returns true if the file
        // is valid or the mode is on, so mode auto with no valid file returns false.
        if (required) {
            result = validFile;
        } else if (validFile || mode.equals("on")) {
            result = true;
        } else {
            result = false;
        }

        // As a side effect, an invalid stored path is replaced with none, so later calls read none
        // instead of the old path.
        if (!validFile) {
            saveDataManager.setBiosFile("none");
        }

        return result;
    }

    /**
     * Determines whether a valid NES BIOS file is present.
     *
     * @return true if a NES BIOS file is present, false otherwise
     */
    private boolean isNesBiosValid() {
        // Reads the same stored BIOS path as the PSX check, but applies a different size test.
        String fileName = saveDataManager.getBiosFile();

        File biosFile = new File(fileName);
        long fileSize = biosFile.length();
        // Exactly 8192 bytes (1024 × 8) counts as valid; any other size fails.
        boolean validFile = (biosFile.exists() && fileSize == 1024 * 8L);

        Log.d(TAG, "BIOS file is " + validFile);
        Log.d(TAG, "BIOS file size = " + fileSize);

        // Clears the stored path just as isBiosAvailable does, which also affects the next PSX
        // check.
        if (!validFile) {
            saveDataManager.setBiosFile("none");
        }

        return validFile;
    }

    /**
     * Sets up an interstitial ad.
     */
    private void setupInterstitialAd() {
        // Applies the same rule as setupAds: a warning level of zero or below picks the Google
        // loader, and anything else picks the InterstitialAd class, so exactly one of the two
        // fields ends up set.
        int adWarnings = saveDataManager.getAdWarningLevel();

        boolean useAdFurikun = "ADFURIKUN".equals("ADMOB");

        if (adWarnings <= 0 && !useAdFurikun) {
            interstitialAdLoader = new InterstitialAdLoader(this, getString(R.string.admob_interstitial_id), TAG);
        } else {
            interstitialAd = new InterstitialAd(this);
        }
    }

    /**
     * Asks before deleting the quick-save state, slot 0, for this ROM path; nothing happens while
     * the activity is finishing.
     */
    private void confirmDeleteQuickSave(final String path) {
        if (isFinishing()) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(context.getString(R.string.context_menu_item_remove_quick_save_data))
                .setMessage(context.getString(R.string.string_delete_confirmation))
                .setPositiveButton(context.getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The quick save is slot 0 of the state-save type, the same slot the
                        // thumbnail and the quick-save menu rows are based on.
                        String message = saveDataManager.deleteSaveData(path, SaveDataManager.SaveDataType.KEY_STATE_SAVE_DATA, 0) + context.getString(R.string.string_delete_message);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                        // The thumbnail and the quick-save entries are reloaded after the delete
                        // so they stop showing the removed quick save.
                        refreshThumbnail();
                        adapter.notifyDataSetInvalidated();
                    }
                })
                .setNegativeButton(context.getString(R.string.string_cancel), null)
                .show();
    }

    /**
     * Asks before deleting every state slot for this ROM; nothing happens while the activity is
     * finishing.
     */
    private void confirmDeleteAllStates(final String path) {
        if (isFinishing()) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(context.getString(R.string.context_menu_item_remove_state_save_data))
                .setMessage(context.getString(R.string.string_delete_confirmation))
                .setPositiveButton(getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Covers slots 0 to 15, and slot 0 is the quick save. The result of each
                        // delete is ignored, and one fixed message is shown.
                        for (int i = 0; i < 16; i += 1) {
                            saveDataManager.deleteSaveData(path, SaveDataManager.SaveDataType.KEY_STATE_SAVE_DATA, i);
                        }

                        String message = context.getString(R.string.string_delete_all_state_data);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                        // After the delete, slot 0 is gone, so the thumbnail reverts to noimage
                        // and the two quick-save rows turn grey.
                        refreshThumbnail();
                        adapter.notifyDataSetInvalidated();
                    }
                })
                .setNegativeButton(context.getString(R.string.string_cancel), null)
                .show();
    }

    /**
     * True only for portrait; any other orientation value takes the landscape ad branch in
     * setupAds.
     */
    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Loads and sets the toolbar and back navigation.
     */
    private void setupToolbar() {
        // The Toolbar must be set as the support action bar before getSupportActionBar returns it.
        // Home-as-up sends taps to android.R.id.home in onOptionsItemSelected.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.action_game_start);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Posts the rating check one second later on the UI handler; each RESULT_OK return calls this
     * again.
     */
    private void scheduleFeedbackDialog() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The prompt appears only after 5 days and 10 launches, and reminds again every 2
                // days after "later". monitor() must run before showRateDialogIfMeetsConditions so
                // that this launch is counted.
                hotchemi.android.rate.AppRate.with(GameStartActivity.this)
                        .setInstallDays(5)
                        .setLaunchTimes(10)
                        .setRemindInterval(2)
                        .setShowLaterButton(true)
                        .setDebug(false)
                        .setOnClickButtonListener(new hotchemi.android.rate.OnClickButtonListener() {
                            @Override
                            public void onClickButton(int which) {
                                // The pressed button is only logged.
                                Log.d(TAG, Integer.toString(which));
                            }
                        })
                        .monitor();

                hotchemi.android.rate.AppRate.showRateDialogIfMeetsConditions(GameStartActivity.this);
            }
        }, 1000);
    }

    private void returnToMain() {
        // Reports RESULT_OK with an intent naming MainActivity, then finishes; the caller decides
        // what to do with that result.
        setResult(RESULT_OK, new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, such as a child that was cancelled, leaves the screen unchanged.
        if (resultCode == RESULT_OK) {
            // Update the thumbnail and menu after returning
            refreshThumbnail();
            adapter.notifyDataSetInvalidated();

            // Check if it is time for a feedback dialog
            scheduleFeedbackDialog();

            // Show an interstitial ad
            if (PlatformConfig.shouldShowAds(this)) {
                // Shows whichever interstitial setupInterstitialAd created. Both stay null if ads
                // were off in onCreate, so this depends on shouldShowAds giving the same answer
                // now.
                if (interstitialAd != null) {
                    interstitialAd.show();
                } else {
                    interstitialAdLoader.show();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_start);

        // Order matters: context and handler come first, saveDataManager before the ads (which
        // read the warning level), and romFile before loadThumbnail and setupMenu.
        context = this;
        handler = new Handler();

        setupToolbar();

        saveDataManager = new SaveDataManager(GameStartActivity.this);

        if (PlatformConfig.shouldShowAds(this)) {
            setupAds();
            setupInterstitialAd();
        }

        // Load the ROM file path
        Intent intent = getIntent();
        String fileName = intent.getStringExtra("ROM_FILE");

        // ROM_FILE must be present in the intent; new File throws NullPointerException on a null
        // path.
        romFile = new File(fileName);

        loadThumbnail();
        setupMenu();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (PlatformConfig.shouldShowAds(this)) {
            // Releases the interstitial and the banner panel only when ads are enabled and the
            // objects exist.
            if (interstitialAd != null) {
                interstitialAd.destroy();
            }

            if (adPanel != null) {
                adPanel.destroy();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToMain();
            // Back returns RESULT_OK to the caller and consumes the key. Every other key gets the
            // default handling.
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar's up arrow leaves the same way Back does, with RESULT_OK.
            case android.R.id.home:
                returnToMain();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (PlatformConfig.shouldShowAds(this)) {
            // Resumes the banner panel only when setupAds created one.
            if (adPanel != null) {
                adPanel.resume();
            }
        }
    }

    /**
     * Loads a thumbnail into the UI if it is available, and the filename text.
     */
    private void loadThumbnail() {
        // Slot 0 is the quick-save slot. Its state image is the thumbnail.
        String thumbnailPath = saveDataManager.findStateImage(romFile.getName(), 0);
        // Slot 0 is looked up by file name only, while isEnabled asks for the slot 0 path using
        // the absolute path.
        final ImageView imageView = findViewById(R.id.game_thumbnail_image);

        // No state image, or a path whose file no longer exists, both show the noimage drawable.
        if (thumbnailPath != null) {
            File thumbnailFile = new File(thumbnailPath);

            if (thumbnailFile.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(thumbnailFile);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses 2 bytes per pixel instead of 4, which halves the memory for the
                    // screenshot bitmap.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);

                    // If the file cannot be decoded, decodeStream returns null and the image view
                    // is cleared.
                    imageView.setImageBitmap(bitmap);
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.noimage));
            }
        } else {
            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.noimage));
        }

        ((TextView) findViewById(R.id.game_file_name)).setText(romFile.getAbsolutePath());
    }

    /**
     * Loads and displays a thumbnail captured from a quick save.
     */
    private void refreshThumbnail() {
        // Uses the same lookup and decoding as loadThumbnail but leaves the file-name text alone;
        // it is called after saves change.
        String thumbnailPath = saveDataManager.findStateImage(romFile.getName(), 0);
        final ImageView imageView = findViewById(R.id.game_thumbnail_image);

        if (thumbnailPath != null) {
            File thumbnailFile = new File(thumbnailPath);

            if (thumbnailFile.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(thumbnailFile);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);

                    imageView.setImageBitmap(bitmap);
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage));
            }
        } else {
            imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage));
        }
    }

    /**
     * Sets up the menu.
     */
    private void setupMenu() {
        // Build the dynamic menu
        List<MenuEntry> entries = new ArrayList<>();

        // Entries with enabled false act as section headers drawn from the separator layout, and
        // their ids 0, 3 and 7 have no action in handleMenuItem.
        entries.add(new MenuEntry(0, getString(R.string.context_menu_item_start_game), false, 0));
        entries.add(new MenuEntry(1, getString(R.string.context_menu_item_start_game_new), true, 0));
        entries.add(new MenuEntry(2, getString(R.string.context_menu_item_start_game_quick), true, 0));
        entries.add(new MenuEntry(3, getString(R.string.context_menu_item_manage_save_data), false, 0));

        if ("PSX".equals("PSX")) {
            // Both literals match, so id 4 carries the memory-card title, matching the dialog in
            // confirmDeleteMemoryCard.
            entries.add(new MenuEntry(4, getString(R.string.context_menu_item_remove_memory_card_data), true, 0));
        } else {
            entries.add(new MenuEntry(4, getString(R.string.context_menu_item_remove_save_data), true, 0));
        }

        entries.add(new MenuEntry(5, getString(R.string.context_menu_item_remove_quick_save_data), true, 0));
        entries.add(new MenuEntry(6, getString(R.string.context_menu_item_remove_state_save_data), true, 0));

        entries.add(new MenuEntry(7, getString(R.string.context_menu_item_others), false, 0));
        entries.add(new MenuEntry(8, getString(R.string.context_menu_item_manage_chet), true, 0));

        if ("PSX".equals("PSX")) {
            // BIOS entries 9 and 10 are added only inside this check, and handleMenuItem has cases
            // for both ids.
            entries.add(new MenuEntry(9, getString(R.string.context_menu_item_manage_bios), true, 0));
            entries.add(new MenuEntry(10, getString(R.string.context_menu_item_start_bios), true, 0));
        }

        adapter = new MenuAdapter(this,
                R.layout.activity_game_start_list_item,
                R.layout.activity_game_start_list_separater,
                entries);

        // If the layout has no lv_menu, the adapter is still built but nothing is shown or
        // clickable.
        ListView view = findViewById(R.id.lv_menu);

        if (view != null) {
            view.setAdapter(adapter);
            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // ListView delivers clicks only for rows whose isEnabled is true, so headers
                    // and a greyed quick-save row never reach handleMenuItem.
                    MenuEntry entry = (MenuEntry) parent.getItemAtPosition(position);
                    handleMenuItem(entry);
                }
            });
        }
    }

    /**
     * Implementation of ArrayAdapter that loads menu items into a ListView.
     */
    private class MenuAdapter extends ArrayAdapter<MenuEntry> {
        /**
         * Layout resource ids: one for clickable rows and one for headers; getView compares them
         * with a recycled view's id to decide whether to reuse it.
         */
        private int itemLayoutId;
        private int separatorLayoutId;
        private Context context;
        private LayoutInflater inflater;

        public MenuAdapter(Context context, int itemLayoutId, int separatorLayoutId, List<MenuEntry> objects) {
            // Resource id 0 is passed because getView inflates its own rows instead of using the
            // ArrayAdapter layout.
            super(context, 0, objects);
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.itemLayoutId = itemLayoutId;
            this.separatorLayoutId = separatorLayoutId;
        }

        /**
         * Chooses a layout from isEnabled. Enabled entries get the item layout, the two quick-save
         * entries get it with grey text when disabled, and other disabled entries get the
         * separator layout.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            MenuEntry entry = getItem(position);

            if (isEnabled(position)) {
                if (convertView != null && convertView.getId() == itemLayoutId) {
                    row = convertView;
                } else {
                    row = inflater.inflate(itemLayoutId, null);
                }
            } else {
                if (convertView != null && convertView.getId() == separatorLayoutId) {
                    row = convertView;
                } else {
                    // The quick-save rows are told apart by their title text, which must match the
                    // strings used in setupMenu.
                    if (entry.title.equals(getString(R.string.context_menu_item_start_game_quick)) || entry.title.equals(getString(R.string.context_menu_item_remove_quick_save_data))) {
                        // Disabled quick save entries are shown as greyed-out items
                        row = inflater.inflate(itemLayoutId, null);
                        TextView title = row.findViewById(R.id.tv_title);
                        title.setTextColor(Color.GRAY);
                    } else {
                        row = inflater.inflate(separatorLayoutId, null);
                    }
                }
            }

            // Both layouts must contain tv_title, which receives the entry title.
            TextView title = row.findViewById(R.id.tv_title);
            title.setText(entry.title);
            return row;
        }

        @Override
        public boolean isEnabled(int position) {
            MenuEntry entry = getItem(position);
            boolean enabled = entry.enabled;

            // The quick-save entries are matched by title, not id. They are enabled only when a
            // slot 0 state file exists for this ROM, whatever the stored flag says.
            if (entry.title.equals(getString(R.string.context_menu_item_start_game_quick)) || entry.title.equals(getString(R.string.context_menu_item_remove_quick_save_data))) {
                // A new SaveDataManager is built on each call, and ListView calls isEnabled for
                // rows as it lays them out and handles clicks.
                SaveDataManager saveDataManager = new SaveDataManager(context);
                String fileName = saveDataManager.getSaveFilePath(romFile.getAbsolutePath(), SaveDataManager.SaveDataType.KEY_STATE_SAVE_DATA, 0);
                enabled = fileName != null && new File(fileName).exists();
            }

            return enabled;
        }
    }

    /**
     * Menu entries
     */
    private class MenuEntry {
        /**
         * id drives handleMenuItem, title is shown and also used to spot the quick-save rows,
         * enabled is the default clickable state, and group is 0 for every entry built here.
         */
        public int id;
        public boolean enabled;
        public String title;
        public int group;

        public MenuEntry(int id, String title, boolean enabled, int group) {
            this.id = id;
            this.title = title;
            this.group = group;
            this.enabled = enabled;
        }
    }
}
