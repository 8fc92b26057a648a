/*
 * Shows a bundled HTML help page in a WebView, choosing the Japanese file for the ja_JP locale and
 * the English one otherwise. The toolbar up arrow and Back both just finish the activity. The ad
 * lifecycle calls act only when ads are enabled and adPanel holds a banner.
 */
package com.valranex;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;

import com.valranex.ads.BannerAd;
import com.valranex.utility.PlatformConfig;
import com.matsuemulator.psxlite.R;

import java.util.Locale;

/**
 * HelpActivity presents a help page within a WebView
 */
public class HelpActivity extends AppCompatActivity {
    /**
     * onResume and onDestroy touch this only when ads are enabled and it is non-null.
     */
    private BannerAd adPanel;

    /**
     * Loads and configures the toolbar.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.action_help);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        setupToolbar();

        WebView webView = findViewById(R.id.webview);
        // Pinch zoom stays available, while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // Locale.equals compares language, country and variant, so a plain ja locale, or ja_JP
        // with a variant, gets the English page.
        Locale locale = Locale.getDefault();

        // Choose the Japanese help file if the current locale is ja_JP, and English otherwise
        if (Locale.JAPAN.equals(locale)) {
            webView.loadUrl("file:///android_asset/html/help/help.html");
        } else {
            webView.loadUrl("file:///android_asset/html/help/help_e.html");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (PlatformConfig.shouldShowAds(this)) {
            if (adPanel != null) {
                adPanel.destroy();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and consumes the key. All other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up arrow just closes the page, without setting a result.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (PlatformConfig.shouldShowAds(this)) {
            if (adPanel != null) {
                adPanel.resume();
            }
        }
    }
}
