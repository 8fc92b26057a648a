/*
 * Checks that the help menu of MainActivity starts HelpActivity, and that the help page the
 * WebView loads follows the default locale: the English page for the US and the Japanese page for
 * Japan. loadedUrl builds the activity from the started intent, reads the WebView's last URL and
 * checks that the asset behind it can be read.
 */
package com.valranex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.matsuemulator.psxlite.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.InputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * Each call builds a new HelpActivity, so the locale set just before the call is the one in
     * effect while the page is chosen.
     */
    private static String loadedUrl(Intent intent) throws Exception {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        String url = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
        // a key other than back is left to the system (volume)
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Removing the asset URL prefix gives an AssetManager path; open throws if the page is
        // missing, and read() >= 0 shows it has at least one byte.
        try (InputStream page = activity.getAssets().open(url.replace("file:///android_asset/", ""))) {
            assertTrue(page.read() >= 0);
        }
        return url;
    }

    @Test
    public void helpMenuOpensEnglishPageAndJapaneseForJaJp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_help);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());

        // The JVM default locale is saved and restored in finally so that later tests do not run
        // under US or JAPAN.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            assertEquals("file:///android_asset/html/help/help_e.html", loadedUrl(started));
            Locale.setDefault(Locale.JAPAN);
            assertEquals("file:///android_asset/html/help/help.html", loadedUrl(started));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
