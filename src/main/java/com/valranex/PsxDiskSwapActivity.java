/*
 * Lets the player choose a replacement disc, either by disc number or by picking a registered
 * file, and returns the choice to the caller as the activity result. The SWAP_MODE extra picks the
 * list: index shows numbered discs up to SWAP_MAX_INDEX, and any other value lists the registry
 * from SaveDataManager. A row tap, Back and the up arrow all go through returnSwapResult, which
 * always reports RESULT_OK with SWAP_FILE and SWAP_INDEX. Backing out sends a null file and index
 * -1.
 */
package com.valranex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valranex.ads.BannerAd;
import com.valranex.ads.SmartBanner;
import com.valranex.main.RomEntry;
import com.valranex.utility.PlatformConfig;
import com.valranex.utility.Utility;
import com.google.android.gms.ads.AdSize;
import com.matsuemulator.psxlite.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PsxDiskSwapActivity extends AppCompatActivity {
    /** ディスク枚数 */
    private int diskCount;

    /** バナー広告 */
    private BannerAd adBannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psx_disk_swap);

        // ツールバー
        setupToolbar();

        // 広告
        if (PlatformConfig.shouldShowAds(this)) {
            setupBannerAd();
        }

        Intent receivedIntent = getIntent();
        String mode = receivedIntent.getStringExtra("SWAP_MODE");
        // If SWAP_MAX_INDEX is missing, a single disc is assumed.
        diskCount = receivedIntent.getIntExtra("SWAP_MAX_INDEX", 1);
        // SWAP_MODE must be present, because equals is called on it directly.
        if (mode.equals("index")) {
            showDiskIndexList();
        } else {
            showSwapFileList();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 広告
        if (PlatformConfig.shouldShowAds(this)) {
            if (adBannerView != null) {
                adBannerView.destroy();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // 広告
        if (PlatformConfig.shouldShowAds(this)) {
            if (adBannerView != null) {
                adBannerView.resume();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back reports the empty choice and finishes, then returns false so normal
                // handling can proceed.
                ret = false;
                // The caller sees a null file and index -1, the same reply as the up arrow sends.
                returnSwapResult(null, -1);
                break;
            // Every other key gets the default handling.
            default:
                // Every key other than Back gets the default handling.
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                returnSwapResult(null, -1);
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * ツールバーのセットアップ
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.item_playing_menu_change_disk);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * ディスクスワップのためのファイル一覧
     */
    private void showSwapFileList() {
        // A read failure leaves the list empty and the screen open with nothing to pick.
        SaveDataManager romManager = new SaveDataManager(this);
        List<RomEntry> romList;
        try {
            romList = romManager.getRomList();
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }

        // These two parallel arrays hold each entry's display name and its path, at the same
        // index.
        String[] mainItems = new String[romList.size()];
        String[] subItems = new String[romList.size()];
        for (int i = 0; i < romList.size(); i++) {
            mainItems[i] = romList.get(i).getName();
            subItems[i] = romList.get(i).getPath();
        }

        // リストビューに表示する設定
        List<Map<String, String>> dataList = new ArrayList<>();
        for (int i = 0; i < mainItems.length; i++) {
            Map<String, String> data = new HashMap<>();
            // The keys main and sub are bound to text1 and text2 of the two-line row layout by the
            // adapter's from/to arrays.
            data.put("main" , mainItems[i]);
            data.put("sub" , subItems[i]);
            dataList.add(data);
        }
        SimpleAdapter adapter = new SimpleAdapter
                (this,
                        dataList,
                        android.R.layout.simple_list_item_2,
                        new String[]{"main", "sub"},
                        new int[]{android.R.id.text1, android.R.id.text2});
        ListView listView = findViewById(R.id.lv_list);
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TextView filePathTextView = view.findViewById(android.R.id.text2);
                    // The path is read back from the row's second line, which holds the entry's
                    // getPath value.
                    String filePath = filePathTextView.getText().toString();
                    // A file pick sends index -1, so the caller can tell it apart from a
                    // disc-number pick.
                    returnSwapResult(filePath, -1);
                }
            });
        }
    }

    /**
     * ディスクスワップのためのディスク番号一覧
     */
    private void showDiskIndexList() {
        String[] items = new String[diskCount];
        for (int i = 0; i < diskCount; i++) {
            // The label is followed directly by a 1-based number. With diskCount 3 this gives
            // three rows numbered 1 to 3.
            items[i] = getString(R.string.string_disk) + (i + 1);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1,
                items);

        ListView listView = findViewById(R.id.lv_list);
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    // The 0-based row position is returned, so the row showing disc 1 sends index
                    // 0.
                    returnSwapResult(null, position);
                }
            });
        }
    }

    // ディスク交換結果を呼び出し元に返す
    private void returnSwapResult(String swapFilePath, int swapFileIndex) {
        // Only the extras matter here. setResult hands this Intent back to the caller, and the
        // named component is not started.
        Intent resultIntent = new Intent(getApplicationContext(), SecondActivity.class);
        resultIntent.putExtra("SWAP_FILE", swapFilePath);
        resultIntent.putExtra("SWAP_INDEX", swapFileIndex);
        // The result is set before finish so that the caller receives it.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * バナー広告
     */
    private void setupBannerAd() {
        LinearLayout linearLayout = findViewById(R.id.main_layout);
        if (linearLayout != null) {
            SaveDataManager romManager = new SaveDataManager(this);
            // The banner choice matches the main screen: a positive warning level keeps a BannerAd
            // for resume and destroy, and otherwise a SmartBanner is loaded and not kept.
            if (romManager.getAdWarningLevel() > 0 || "ADMOB".equals("ADFURIKUN")) {
                adBannerView = new BannerAd(this, Utility.isTablet(this));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, adBannerView.getHeight());
                // As on the main screen, the banner is inserted at child index 1 of the layout.
                linearLayout.addView(adBannerView.getAdView(), 1, params);
            } else {
                SmartBanner smartBanner = new SmartBanner(this,
                        getString(R.string.admob_banner_id), AdSize.SMART_BANNER,
                        "PsxDiskSwapActivity");
                View adView = smartBanner.getView();
                linearLayout.addView(adView, 1);
                smartBanner.loadAd();
            }
        }
    }
}
