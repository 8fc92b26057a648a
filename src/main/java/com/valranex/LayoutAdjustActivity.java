/*
 * Lets the user move and resize the virtual pad inputs and the emulator screen area, then save or
 * discard that layout for the current orientation. onCreate builds the views and the list of input
 * ids to show. The first window focus records each input's natural size, measures the usable area
 * and places the screen and inputs from stored settings. Layout-change listeners hold those
 * restored positions until the first touch sets adjusting. After that, onTouch drags views and the
 * zoom button resizes the last touched input; the menu resets, saves through saveLayout, or leaves
 * without saving.
 */
package com.valranex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valranex.ads.BannerAd;
import com.valranex.ads.SmartBanner;
import com.valranex.input.VirtualPadLayout;
import com.valranex.utility.PlatformConfig;
import com.valranex.utility.Utility;
import com.valranex.video.InputConfig;
import com.google.android.gms.ads.AdSize;
import com.matsuemulator.psxlite.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LayoutAdjustActivity extends AppCompatActivity  implements View.OnTouchListener {
    private final String logTag = LayoutAdjustActivity.class.getSimpleName();

    /**
     * False until the first touch; while false, the layout-change listeners added in
     * layoutMainScreen and layoutInputButtons force their views back to the restored rectangles,
     * and once true each listener removes itself on its next call.
     */
    private boolean adjusting;
    /**
     * Raw screen coordinates of the previous touch event, updated at the end of every onTouch
     * call, so ACTION_DOWN sets the origin that the next ACTION_MOVE measures its delta from.
     */
    private int lastTouchX;
    private int lastTouchY;
    /**
     * Size in pixels of the area views may be placed in, set by measureActArea; drag and resize
     * bounds checks and saved layouts all use it.
     */
    private int actAreaWidth;
    private int actAreaHeight;

    /**
     * Keyed by the decimal string of the numeric input id (for example "16"), the same keys used
     * by inputBounds and the ScaleMode map in saveLayout.
     */
    private HashMap<String, View> inputViews;
    /**
     * Ids laid out and saved for this session, in the order added in onCreate; ids left out are
     * only hidden and never saved.
     */
    private ArrayList<Integer> visibleInputIds;

    /**
     * Shown at the top-right corner of the selected input; dragging it resizes draggedView.
     */
    private ImageButton zoomButton;
    private View screenView;
    //  view to resize
    private View draggedView;

    // initial sizes of the visible inputs
    private HashMap<String, Rect> inputBounds;

    private SaveDataManager layoutStore;
    private BannerAd bannerAd;

    /**
     * Shows the toolbar with a black background at alpha 64 of 255, then hides the action bar at
     * once; it reappears only when toggleActionBar is called from the back key.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar == null)
            return;

        final ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        colorDrawable.setAlpha(64);
        toolbar.setBackgroundDrawable(colorDrawable);

        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_layout);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.hide();
        }
    }

    /**
     * Places the zoom button so its bottom-left corner touches the view's top-right corner. For a
     * view at left 100, top 300, right 250 and a 64-pixel button, the button covers 250..314
     * horizontally and 236..300 vertically.
     */
    private void positionZoomButton(View currentView, boolean show) {
        if (show) {
            // put the zoom button on the right-top corner
            final int zoomLeft = currentView.getRight();
            final int zoomTop = currentView.getTop() - zoomButton.getHeight();
            final int zoomRight = zoomLeft + zoomButton.getWidth();
            final int zoomBottom = zoomTop + zoomButton.getHeight();
            zoomButton.layout(zoomLeft, zoomTop, zoomRight, zoomBottom);
            zoomButton.setVisibility(View.VISIBLE);
            zoomButton.invalidate();
        }
        else
            zoomButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Flips the action bar between shown and hidden; the back key is its only caller, and that is
     * how the save, reset and leave menu is reached.
     */
    private void toggleActionBar() {
        // manually enable/disable ActionBar
        ActionBar bar = getSupportActionBar();
        if (null != bar) {
            if (!bar.isShowing()) {
                bar.show();
            }
            else {
                bar.hide();
            }
        }
    }

    /**
     * Clears the selected state of every input view and of the screen view before selecting
     * currentView, so at most one item looks selected; passing false only deselects currentView.
     */
    private void selectInputButton(View currentView, boolean selected) {
        if (selected) {
            inputViews.get(String.valueOf(0)).setSelected(false);
            inputViews.get(String.valueOf(1)).setSelected(false);
            inputViews.get(String.valueOf(24)).setSelected(false);
            inputViews.get(String.valueOf(2)).setSelected(false);
            inputViews.get(String.valueOf(3)).setSelected(false);
            inputViews.get(String.valueOf(12)).setSelected(false);
            inputViews.get(String.valueOf(13)).setSelected(false);
            inputViews.get(String.valueOf(25)).setSelected(false);
            inputViews.get(String.valueOf(14)).setSelected(false);
            inputViews.get(String.valueOf(15)).setSelected(false);
            inputViews.get(String.valueOf(26)).setSelected(false);
            inputViews.get(String.valueOf(27)).setSelected(false);
            inputViews.get(String.valueOf(29)).setSelected(false);
            inputViews.get(String.valueOf(30)).setSelected(false);
            inputViews.get(String.valueOf(16)).setSelected(false);
            inputViews.get(String.valueOf(17)).setSelected(false);
            inputViews.get(String.valueOf(28)).setSelected(false);
            screenView.setSelected(false);

            currentView.setSelected(true);
        }
        else
            currentView.setSelected(false);
    }

    /**
     * Builds a half-transparent cyan TextView sized to the engine's maximum output. It stands in
     * for the game screen during editing and is inserted at index 0 so it draws beneath the other
     * children of the top frame layout.
     */
    private void createScreenView() {
        // EmuEngine must be ready here.
        EmuEngine.init();

        final int emuWidth = EmuEngine.getMaxWidth();
        final int emuHeight = EmuEngine.getMaxHeight();
        Log.d(logTag,
                "Emu bitmap: width = " + emuWidth + ", height = " + emuHeight
        );

        screenView = new TextView(this);
        ((TextView)screenView).setWidth(emuWidth);
        ((TextView)screenView).setHeight(emuHeight);

        // Shares onTouch with the inputs, which tells the screen apart by reference.
        screenView.setOnTouchListener(this);
        screenView.setAlpha(0.5f);
        screenView.setBackgroundColor(Color.CYAN);

        FrameLayout fl = findViewById(R.id.frame_layout_top);
        if (fl != null) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    emuWidth, emuHeight
            );
            fl.addView(screenView, 0, lp);
        }
    }

    // put buttons and images in the restored position
    private void layoutInputButtons() {
        for (int i = 0; i < visibleInputIds.size(); i++) {
            final int inputId = visibleInputIds.get(i);
            final View inputView = inputViews.get(String.valueOf(inputId));

            final VirtualPadLayout padLayout = new VirtualPadLayout(this, inputId);
            padLayout.setLayoutSize(
                    inputBounds.get(String.valueOf(inputId)).width(),
                    inputBounds.get(String.valueOf(inputId)).height(),
                    actAreaWidth,
                    actAreaHeight);
            final InputConfig.LayoutRect rect = padLayout.getCurrentBinding();

            // layout position
            inputView.setVisibility(rect.visible ? View.VISIBLE : View.INVISIBLE);
            inputView.layout(rect.left, rect.top, rect.right, rect.bottom);

            // keep the position of the input until the user starts adjusting
            inputView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(
                        View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom
                ) {
                    if (!adjusting) {
                        inputView.layout(rect.left, rect.top, rect.right, rect.bottom);
                    } else
                        inputView.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    /**
     * Reads the adjust area's current size, then adds back bar space that is hidden in immersive
     * mode, so stored coordinates refer to the full usable display. Must run after
     * applyImmersiveMode, as onWindowFocusChanged does.
     */
    private void measureActArea() {
        // the size of the area contents are put on
        final RelativeLayout layoutArea = findViewById(R.id.layout_adjust_area);
        actAreaWidth = layoutArea.getWidth();
        actAreaHeight = layoutArea.getHeight();
        Log.d(logTag,
                "contents mActAreaWidth = " + actAreaWidth +
                        ", contents mActAreaHeight = " + actAreaHeight
        );

        // status bar is on the top
        if (!Utility.isAllBarsShown(this)) {
            final int statusBarHeight = Utility.getStatusBarHeight(this);
            Log.d(logTag, "statusBarHeight = " + statusBarHeight);

            // add this back
            actAreaHeight += statusBarHeight;
        }
        // navigation bar on right-hand side or bottom
        if (!Utility.hasHardwareKeys(this) && !Utility.isNavigationBarShown(this)) {
            final int navigationBarHeight = Utility.getNavigationBarHeight(this);
            Log.d(logTag, "navigationBarHeight = " + navigationBarHeight);

            if (Utility.isNavigationBarAtBottom(this))
                actAreaHeight += navigationBarHeight;
            else
                actAreaWidth += navigationBarHeight;
        }
        Log.d(logTag,
                "real mActAreaWidth = " + actAreaWidth +
                        ", real mActAreaHeight = " + actAreaHeight
        );
    }

    /**
     * Works out the screen size from the area size and the chosen ratio mode, then places it at
     * the saved top-left if it fits, or else at the centering offset. Only the saved left and top
     * are reused; width and height are always recomputed here.
     */
    private void layoutMainScreen() {
        // restore main screen location
        int screenWidth = actAreaWidth;
        int screenHeight = actAreaHeight;
        int centeredLeft = 0;
        int centeredTop = 0;

        final InputConfig.LayoutRect rect = layoutStore.getVideoConfig(
                InputConfig.ScaleMode.MAIN_SCREEN, getScreenOrientation()
        );

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Modes read here: "full" keeps the whole area; "normal" takes both ratio terms from
        // PlatformConfig; any other value keeps the 16:9 defaults.
        final String value = pref.getString("list_settings_layout_screen_ratio_key", "normal");
        // "full" fills the whole area and ignores the aspect ratio
        if (!value.equals("full")) {
            int ratioWidth = 16;
            int ratioHeight = 9;

            if (value.equals("normal")) {
                // layout the screen with the aspect ratio specified in core config
                ratioWidth = PlatformConfig.getAspectRatioWidth();
                ratioHeight = PlatformConfig.getAspectRatioHeight();
            }

            // calculate how main screen might be stretched up
            if (actAreaHeight > actAreaWidth) {
                // field width is shorter than height
                screenHeight = ratioHeight * actAreaWidth / ratioWidth;
                if (screenHeight > actAreaHeight)
                    screenHeight = actAreaHeight;
                if (screenWidth > actAreaWidth)
                    screenWidth = actAreaWidth;
            }
            else {
                // field height is shorter than width
                screenWidth = ratioWidth * actAreaHeight / ratioHeight;
                if (screenHeight > actAreaHeight)
                    screenHeight = actAreaHeight;
                if (screenWidth > actAreaWidth)
                    screenWidth = actAreaWidth;

                // how slide left/top corners when centered?
                centeredLeft = (actAreaWidth - screenWidth) / 2;
                centeredTop = (actAreaHeight - screenHeight) / 2;
            }
        }

        int left = centeredLeft;
        int top = centeredTop;

        // use the saved location if it fits in the area
        if ((rect.left >= 0) && (rect.top >= 0) &&
                (rect.right >= 0) && (rect.bottom >= 0)) {
            if ((rect.left + screenWidth <= actAreaWidth) &&
                    (rect.top + screenHeight <= actAreaHeight)) {
                left = rect.left;
                top = rect.top;
            }
        }

        final int right = left + screenWidth;
        final int bottom = top + screenHeight;
        screenView.layout(left, top, right, bottom);

        // Final copies for the listener, which has to reapply exactly this rectangle.
        final int fl = left;
        final int ft = top;
        final int fr = right;
        final int fb = bottom;
        screenView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(
                    View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom
            ) {
                if (!adjusting) {
                    screenView.layout(fl, ft, fr, fb);
                } else
                    screenView.removeOnLayoutChangeListener(this);
            }
        });
    }

    // called when finishing with save
    private void saveLayout() {
        // Translates input ids into the ScaleMode keys the store uses; it covers the same ids as
        // inputViews.
        final HashMap<String, InputConfig.ScaleMode> convMap = new HashMap<>();
        convMap.put(String.valueOf(0), InputConfig.ScaleMode.INPUT_A);
        convMap.put(String.valueOf(1), InputConfig.ScaleMode.INPUT_B);
        convMap.put(String.valueOf(24), InputConfig.ScaleMode.INPUT_C);
        convMap.put(String.valueOf(2), InputConfig.ScaleMode.INPUT_START);
        convMap.put(String.valueOf(3), InputConfig.ScaleMode.INPUT_SELECT);
        convMap.put(String.valueOf(12), InputConfig.ScaleMode.INPUT_X);
        convMap.put(String.valueOf(13), InputConfig.ScaleMode.INPUT_Y);
        convMap.put(String.valueOf(25), InputConfig.ScaleMode.INPUT_Z);
        convMap.put(String.valueOf(14), InputConfig.ScaleMode.INPUT_L);
        convMap.put(String.valueOf(15), InputConfig.ScaleMode.INPUT_R);
        convMap.put(String.valueOf(26), InputConfig.ScaleMode.INPUT_L2);
        convMap.put(String.valueOf(27), InputConfig.ScaleMode.INPUT_R2);
        convMap.put(String.valueOf(29), InputConfig.ScaleMode.INPUT_L3);
        convMap.put(String.valueOf(30), InputConfig.ScaleMode.INPUT_R3);
        convMap.put(String.valueOf(16), InputConfig.ScaleMode.INPUT_ARROW_KEY);
        convMap.put(String.valueOf(17), InputConfig.ScaleMode.INPUT_ARROW_KEY_Y);
        convMap.put(String.valueOf(28), InputConfig.ScaleMode.INPUT_AB);


        for (int i = 0; i < visibleInputIds.size(); i++) {
            final String id = String.valueOf(visibleInputIds.get(i));
            final InputConfig.ScaleMode mode = convMap.get(id);
            final View inputView = inputViews.get(id);
            layoutStore.setVideoSettings(
                    mode,
                    getScreenOrientation(),
                    (inputView.getVisibility() == View.VISIBLE),
                    actAreaHeight,
                    inputView.getLeft(),
                    inputView.getTop(),
                    inputView.getRight(),
                    inputView.getBottom(),
                    inputView.getScaleX()
            );
        }

        // save the game screen as well
        layoutStore.setVideoSettings(
                InputConfig.ScaleMode.MAIN_SCREEN,
                getScreenOrientation(),
                (screenView.getVisibility() == View.VISIBLE),
                actAreaHeight,
                screenView.getLeft(),
                screenView.getTop(),
                screenView.getRight(),
                screenView.getBottom(),
                screenView.getScaleX()
        );
    }

    /**
     * Any orientation other than landscape, including undefined, is reported as PORTRAIT.
     */
    private InputConfig.Orientation getScreenOrientation() {
        final int orientation = getResources().getConfiguration().orientation;

        InputConfig.Orientation retValue = InputConfig.Orientation.PORTRAIT;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                retValue = InputConfig.Orientation.LANDSCAPE;
                break;
        }

        return retValue;
    }

    /**
     * Clears every stored layout, relaunches the activity so the new instance lays out from
     * defaults, and lays out this instance again with adjusting already true, so the new listeners
     * remove themselves on their first call instead of pinning positions.
     */
    private void resetLayout() {
        layoutStore.resetVideoSettings();

        // to reflect reset button states
        restartActivity();

        // then, restore initial layout
        adjusting = true;
        layoutMainScreen();
        layoutInputButtons();
    }

    /**
     * Relaunches with the same intent, so its data string keeps the requested orientation. The
     * transition overrides around finish() and the no-animation flag suppress the enter and exit
     * animations.
     */
    private void restartActivity() {
        // Activity restart
        final Intent intent = getIntent();

        // let Activity have no animation effects
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);

        startActivity(intent);
    }

    /// called from onCreate()
    private void setupAds() {
        final LinearLayout adLayout = findViewById(R.id.main_layout);
        if (adLayout == null)
            return;

        if ((layoutStore.getAdWarningLevel() <= 0) && !("ADMOB".equals("ADFURIKUN"))) {
            final Configuration config = getResources().getConfiguration();

            int height = 50;
            if (Utility.isTablet(this))
                height = 90;
            else if (config.orientation != Configuration.ORIENTATION_PORTRAIT)
                height = 32;

            final AdSize adSize = new AdSize(AdSize.SMART_BANNER.getWidth(), height);
            final SmartBanner ad = new SmartBanner(
                    this,
                    getString(R.string.admob_banner_id),
                    adSize,
                    "LayoutAdjustActivity"
            );

            adLayout.addView(ad.getView(), 0);
            ad.loadAd();
        }
        else {
            bannerAd = new BannerAd(this, Utility.isTablet(this));

            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, bannerAd.getHeight()
            );
            adLayout.addView(bannerAd.getAdView(), 0, params);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_adjust);

        final Intent intent = getIntent();
        // The intent's data string picks the locked orientation: "portrait" gives portrait,
        // anything else landscape.
        if (intent.getDataString().equals("portrait"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // immersive mode is applied in onWindowFocusChanged()

        setupToolbar();

        layoutStore = new SaveDataManager(this);

        if (PlatformConfig.shouldShowAds(this))
            setupAds();

        createScreenView();

        adjusting = false;

        // other dragged views
        zoomButton = findViewById(R.id.ib_button_for_zoom);
        if (zoomButton != null) {
            zoomButton.setVisibility(View.INVISIBLE);
            zoomButton.setOnTouchListener(this);
        }
        // Cleared so the first focused window pass records the natural sizes.
        inputBounds = null;
        inputViews = new HashMap<>();
        inputViews.put(String.valueOf(0), findViewById(R.id.ib_gbc_input_a));
        inputViews.put(String.valueOf(1), findViewById(R.id.ib_gbc_input_b));
        inputViews.put(String.valueOf(24), findViewById(R.id.ib_gbc_input_c));
        inputViews.put(String.valueOf(2), findViewById(R.id.ib_gbc_input_start));
        inputViews.put(String.valueOf(3), findViewById(R.id.ib_gbc_input_select));
        inputViews.put(String.valueOf(12), findViewById(R.id.ib_gbc_input_x));
        inputViews.put(String.valueOf(13), findViewById(R.id.ib_gbc_input_y));
        inputViews.put(String.valueOf(25), findViewById(R.id.ib_gbc_input_z));
        inputViews.put(String.valueOf(14), findViewById(R.id.ib_gbc_input_l));
        inputViews.put(String.valueOf(15), findViewById(R.id.ib_gbc_input_r));
        inputViews.put(String.valueOf(26), findViewById(R.id.ib_gbc_input_l2));
        inputViews.put(String.valueOf(27), findViewById(R.id.ib_gbc_input_r2));
        inputViews.put(String.valueOf(16), findViewById(R.id.input_btn_cross_key1));
        inputViews.put(String.valueOf(17), findViewById(R.id.input_btn_cross_key2));
        inputViews.put(String.valueOf(28), findViewById(R.id.ib_gbc_input_ab));
        inputViews.put(String.valueOf(29), findViewById(R.id.ib_gbc_input_l3));
        inputViews.put(String.valueOf(30), findViewById(R.id.ib_gbc_input_r3));

        // build the list of available buttons
        visibleInputIds = new ArrayList<>();
        visibleInputIds.add(0);
        visibleInputIds.add(1);
        visibleInputIds.add(2);
        visibleInputIds.add(16);

        // Every input gets the shared listener, even ones hidden below; onTouch handles all of
        // them in its last branch.
        inputViews.get(String.valueOf(0)).setOnTouchListener(this);
        inputViews.get(String.valueOf(1)).setOnTouchListener(this);
        inputViews.get(String.valueOf(24)).setOnTouchListener(this);
        inputViews.get(String.valueOf(2)).setOnTouchListener(this);
        inputViews.get(String.valueOf(3)).setOnTouchListener(this);
        inputViews.get(String.valueOf(12)).setOnTouchListener(this);
        inputViews.get(String.valueOf(13)).setOnTouchListener(this);
        inputViews.get(String.valueOf(25)).setOnTouchListener(this);
        inputViews.get(String.valueOf(14)).setOnTouchListener(this);
        inputViews.get(String.valueOf(15)).setOnTouchListener(this);
        inputViews.get(String.valueOf(26)).setOnTouchListener(this);
        inputViews.get(String.valueOf(27)).setOnTouchListener(this);
        inputViews.get(String.valueOf(16)).setOnTouchListener(this);
        inputViews.get(String.valueOf(17)).setOnTouchListener(this);
        inputViews.get(String.valueOf(28)).setOnTouchListener(this);
        inputViews.get(String.valueOf(29)).setOnTouchListener(this);
        inputViews.get(String.valueOf(30)).setOnTouchListener(this);

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // The combined AB input is shown unless its preference is turned off, which defaults to
        // on.
        if (pref.getBoolean("checkbox_input_ab_detect_key", true))
            visibleInputIds.add(28);
        else
            inputViews.get(String.valueOf(28)).setVisibility(View.INVISIBLE);
        if (!"PSX".equals("WSC")) {
            inputViews.get(String.valueOf(17)).setVisibility(View.INVISIBLE);
            visibleInputIds.add(3);
        }
        else {
            inputViews.get(String.valueOf(3)).setVisibility(View.INVISIBLE);
            visibleInputIds.add(17);
        }

        // X/Y buttons
        if ("PSX".equals("SNES") ||
                "PSX".equals("MD") ||
                "PSX".equals("PSX")) {
            visibleInputIds.add(12);
            visibleInputIds.add(13);
        }
        else {
            inputViews.get(String.valueOf(12)).setVisibility(View.INVISIBLE);
            inputViews.get(String.valueOf(13)).setVisibility(View.INVISIBLE);
        }

        // L/R buttons
        if ("PSX".equals("SNES") ||
                "PSX".equals("GBA") ||
                "PSX".equals("PSX")) {
            visibleInputIds.add(14);
            visibleInputIds.add(15);
        }
        else {
            inputViews.get(String.valueOf(14)).setVisibility(View.INVISIBLE);
            inputViews.get(String.valueOf(15)).setVisibility(View.INVISIBLE);
        }

        // C/Z buttons
        if ("PSX".equals("MD")) {
            visibleInputIds.add(24);
            visibleInputIds.add(25);
        }
        else {
            inputViews.get(String.valueOf(24)).setVisibility(View.INVISIBLE);
            inputViews.get(String.valueOf(25)).setVisibility(View.INVISIBLE);
        }

        // L2/R2 and L3/R3 buttons
        if ("PSX".equals("PSX")) {
            visibleInputIds.add(26);
            visibleInputIds.add(27);
            // L3/R3 are depending on p-setting
            if (pref.getBoolean("checkbox_input_l3r3_key", false)) {
                visibleInputIds.add(29);
                visibleInputIds.add(30);
            }
            else {
                inputViews.get(String.valueOf(29)).setVisibility(View.INVISIBLE);
                inputViews.get(String.valueOf(30)).setVisibility(View.INVISIBLE);
            }
        }
        else {
            inputViews.get(String.valueOf(26)).setVisibility(View.INVISIBLE);
            inputViews.get(String.valueOf(27)).setVisibility(View.INVISIBLE);
            inputViews.get(String.valueOf(29)).setVisibility(View.INVISIBLE);
            inputViews.get(String.valueOf(30)).setVisibility(View.INVISIBLE);
        }

        // to indicate pad mode is analog
        if (pref.getBoolean("checkbox_input_analog_pad_key", true))
            ((ImageButton)inputViews.get(String.valueOf(16))).
                    setImageResource(R.drawable.input_btn_stick_bg);

        // set transparency
        final float transVal = pref.getInt("pref_vpad_alpha_key", 100) / 100.0f;
        inputViews.get(String.valueOf(0)).setAlpha(transVal);
        inputViews.get(String.valueOf(1)).setAlpha(transVal);
        inputViews.get(String.valueOf(24)).setAlpha(transVal);
        inputViews.get(String.valueOf(2)).setAlpha(transVal);
        inputViews.get(String.valueOf(3)).setAlpha(transVal);
        inputViews.get(String.valueOf(12)).setAlpha(transVal);
        inputViews.get(String.valueOf(13)).setAlpha(transVal);
        inputViews.get(String.valueOf(25)).setAlpha(transVal);
        inputViews.get(String.valueOf(14)).setAlpha(transVal);
        inputViews.get(String.valueOf(15)).setAlpha(transVal);
        inputViews.get(String.valueOf(26)).setAlpha(transVal);
        inputViews.get(String.valueOf(27)).setAlpha(transVal);
        inputViews.get(String.valueOf(29)).setAlpha(transVal);
        inputViews.get(String.valueOf(30)).setAlpha(transVal);
        inputViews.get(String.valueOf(16)).setAlpha(transVal);
        inputViews.get(String.valueOf(17)).setAlpha(transVal);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_layout_adjust, menu);
        return true;
    }

    /**
     * Destroys only the BannerAd; the SmartBanner object created in setupAds is not kept in a
     * field.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (PlatformConfig.shouldShowAds(this)) {
            if (bannerAd != null)
                bannerAd.destroy();
        }
    }

    /**
     * For the back key the default handling in super.onKeyDown is skipped, so back only shows or
     * hides the action bar holding the menu.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                toggleActionBar();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Save must run before finish() so it reads the views while they still hold the edited
     * positions; leaving without saving simply drops them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_reset:
                resetLayout();
                break;
            case R.id.action_finish_with_save:
                // save changes
                saveLayout();
                finish();
                break;
            case R.id.action_finish_without_save:
                // not save changes
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so a touch after returning sets adjusting anew before any move handling.
        adjusting = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (PlatformConfig.shouldShowAds(this)) {
            if (bannerAd != null)
                bannerAd.resume();
        }
    }

    /**
     * Every touch counts as starting to adjust, which detaches the pinning listeners. The zoom
     * button resizes draggedView, the screen is moved with clamping, and any other view is an
     * input that moves only if it stays fully inside the area. Returning true consumes the events
     * so the ImageButtons do not react as buttons.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        adjusting = true;

        int dragX = (int) event.getRawX();
        int dragY = (int) event.getRawY();
        if (view.getId() == zoomButton.getId()) {
            // scaling the pad size...
            switch (event.getAction()) {
                // Width and height both grow by the horizontal drag distance, so an input stays
                // square-scaled. Dragging 20 pixels right turns 100x100 into 120x120 with the
                // top-left fixed; a negative drag shrinks it.
                case MotionEvent.ACTION_MOVE:
                    // both sides grow by the horizontal drag distance
                    final int deltaX = dragX - lastTouchX;
                    final int left = draggedView.getLeft();
                    final int top = draggedView.getTop();
                    final int right = left + draggedView.getWidth() + deltaX;
                    final int bot = top + draggedView.getHeight() + deltaX;

                    // layout is in 0 <= x < max
                    // disable scaling if the area is bigger than actual display
                    if ((left < 0) || (top < 0) ||
                            (right >= actAreaWidth) || (bot >= actAreaHeight)) {
                        break;
                    }
                    draggedView.layout(left, top, right, bot);
                    draggedView.invalidate();

                    positionZoomButton(draggedView, true);
                    break;
            }
        }
        else if (view == screenView) {
            // moving the screen itself
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // The screen follows the finger, then each edge is clamped: instead of being
                    // rejected the move slides along the edge. A move to top -15 becomes top 0
                    // with the height kept.
                    int left = screenView.getLeft() + dragX - lastTouchX;
                    int top = screenView.getTop() + dragY - lastTouchY;
                    int right = left + screenView.getWidth();
                    int bot = top + screenView.getHeight();

                    // in case we drag it across the top
                    if (top < 0) {
                        top = 0;
                        bot = top + screenView.getHeight();
                    }
                    // in case we drag it across the bottom
                    if (bot > actAreaHeight) {
                        bot = actAreaHeight;
                        top = bot - screenView.getHeight();
                    }

                    // in case we drag it from the left
                    if (left < 0) {
                        left = 0;
                        right = left + screenView.getWidth();
                    }
                    // in case we drag it from the right
                    if (right > actAreaWidth) {
                        right = actAreaWidth;
                        left = right - screenView.getWidth();
                    }

                    screenView.layout(left, top, right, bot);
                    break;
                case MotionEvent.ACTION_DOWN:
                    // Selecting the screen hides the zoom button, because the screen cannot be
                    // resized through it.
                    selectInputButton(screenView, true);
                    positionZoomButton(screenView, false);
                    break;
            }
        }
        else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Unlike the screen, an input move that would cross or touch an edge is
                    // dropped entirely, so the input stops short of the boundary rather than
                    // sliding along it.
                    final int left = view.getLeft() + dragX - lastTouchX;
                    final int top = view.getTop() + dragY - lastTouchY;
                    final int right = left + view.getWidth();
                    final int bot = top + view.getHeight();

                    // layout is in 0 <= x < max
                    if ((left < 0) || (top < 0) ||
                            (right >= actAreaWidth) || (bot >= actAreaHeight)) {
                        break;
                    }
                    view.layout(left, top, right, bot);

                    positionZoomButton(view, true);
                    break;
                case MotionEvent.ACTION_DOWN:
                    selectInputButton(view, true);
                    positionZoomButton(view, true);
                    break;
            }

            // Set on every event for an input, so the zoom button always acts on the last input
            // touched.
            draggedView = view;
        }

        // Saved after handling so the next event's delta is relative to this one.
        lastTouchX = dragX;
        lastTouchY = dragY;

        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs once per instance, on the first focus gain. Sizes are read here because views have
        // measured sizes only after layout, and they are recorded before any relayout so
        // VirtualPadLayout receives each input's natural size.
        if (hasFocus && (inputBounds == null)) {
            Log.d(logTag, "start onWindowFocusChanged()");

            // remember the initial sizes only once
            inputBounds = new HashMap<>();
            for (int i = 0; i < visibleInputIds.size(); i++) {
                final int inputId = visibleInputIds.get(i);
                final View inputView = inputViews.get(String.valueOf(inputId));

                final Rect bounds = new Rect();
                bounds.set(0, 0, inputView.getWidth(), inputView.getHeight());

                inputBounds.put(String.valueOf(inputId), bounds);
            }

            // The area must be measured after immersive mode is applied, and the screen and inputs
            // can only be placed after that measurement.
            Utility.applyImmersiveMode(this);

            // this Activity should be on immersive mode before measuring the area
            measureActArea();

            layoutMainScreen();
            layoutInputButtons();
        }
    }
}
