/*
 * Static helpers for archive handling, file work, screen and system-bar queries, thumbnail
 * decoding and analytics events. Archives are checked by extension, then searched or extracted
 * until the first entry that PlatformConfig.isSupportedRom accepts. Three system-bar methods read
 * the same default preference, "list_layout_system_bar_key", with "all_hide" as its default. The
 * one piece of shared state is the static tracker, and trackEvent sends nothing until setTracker
 * has given it a non-null value. Most I/O and reflection failures are printed and turned into
 * null, "", false or an empty array rather than thrown.
 */
package com.valranex.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utility {

    /**
     * Hands both paths to Un7zip.un7zip and returns its int unchanged; what each value means is
     * decided there.
     */
    public static int extract7z(String zipFile,
                                  String dstDir) {
        return Un7zip.un7zip(zipFile, dstDir);
    }

    /**
     * A new formatter is built on each call, using the default locale and time zone. Hour, minute
     * and second are not zero-padded and the hour runs 0-23, so 9:05:03 formats as "9:5:3".
     */
    public static String getCurrentDateTime() {
        Calendar cal = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd H:m:s");

        return sdf.format(cal.getTime());

    }

    /**
     * Takes the text after the last dot: "a.b.cue" gives "cue" and "name." gives "". With no dot,
     * or a dot only at index 0, the whole input comes back, so "noext" gives "noext" and
     * ".nomedia" gives ".nomedia".
     */
    public static String getExtension(String filename) {
        String extension = filename;

        int i = filename.lastIndexOf('.');
        if (i != -1 && i != 0) {
            extension = filename.substring(i + 1, filename.length());
        }
        return extension;
    }

    /**
     * Passes both paths to UnEcm.dec and returns its status code as is.
     */
    public static int decodeEcm(String inputFile, String outputFile) {
        return UnEcm.dec(inputFile, outputFile);
    }

    /**
     * Returns the top edge of the window's visible display frame. This equals the status bar
     * height only while that bar takes up the top of the screen.
     */
    public static int getStatusBarHeight(Activity activity) {
        Rect rect = new Rect();
        Window window = activity.getWindow();
        View view = window.getDecorView();
        view.getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    /**
     * Reads the framework's navigation_bar_height dimension in pixels, or 0 when the resource does
     * not exist. The value comes from resources, so it is returned even when the bar is not on
     * screen.
     */
    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        int resourceId =
                context.getResources().getIdentifier("navigation_bar_height", "dimen",
                        "android");
        if (resourceId > 0) {
            result =
                    context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Tells whether the device has hardware keys by inverting the framework's
     * config_showNavigationBar flag. If that resource is missing, it falls back to
     * ViewConfiguration.hasPermanentMenuKey.
     */
    public static Boolean hasHardwareKeys(Context context) {
        Resources resources = context.getResources();
        Boolean hasHardwareKeys;
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id != 0) {
            // The system property may override the framework's navigation bar setting
            String navBarOverride = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    Method get = Class.forName("android.os.SystemProperties")
                            .getDeclaredMethod("get", String.class);
                    get.setAccessible(true);
                    // SystemProperties.get is static, so it is invoked with a null receiver. If
                    // the lookup throws, navBarOverride stays "" and the resource value stands; on
                    // versions before Jelly Bean no lookup is made.
                    navBarOverride = (String) get.invoke(null, "qemu.hw.mainkeys");
                } catch (Throwable e) {
                }
            }
            boolean hasNavigationBar = resources.getBoolean(id);
            // An override of "1" means no navigation bar, so the result is true. "0" forces a bar,
            // so the result is false. Any other value keeps the resource's answer.
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
            hasHardwareKeys = !hasNavigationBar;
        } else {
            hasHardwareKeys = ViewConfiguration.get(context).hasPermanentMenuKey();
        }
        return hasHardwareKeys;
    }

    /**
     * Replaces the shared static tracker for every caller; passing null turns trackEvent into a
     * no-op.
     */
    public static void setTracker(Tracker tker) {
        tracker = tker;
    }

    /**
     * With a tracker set, it makes three calls in a fixed order: first with page, then with a
     * screen-view build, then with an event build chained from Category, Action and Label.
     */
    public static void trackEvent(String page, String Category, String Action, String Label) {
        if (tracker != null)
        {
            tracker.a(page);
            tracker.a(new HitBuilders.ScreenViewBuilder().a());
            tracker.a(new HitBuilders.EventBuilder()
                    .a(Category)
                    .b(Action)
                    .c(Label)
                    .a());
        }
    }

    /**
     * The extension test ignores case, so "GAME.ZIP" counts. The name alone decides, not the
     * file's contents.
     */
    public static boolean isZip(String inputFile) {
        return getExtension(inputFile).equalsIgnoreCase("zip");
    }

    /**
     * Ignores case like isZip; "a.7Z" returns true.
     */
    public static boolean is7z(String inputFile) {
        return getExtension(inputFile).equalsIgnoreCase("7z");
    }

    public static boolean isEcm(String inputFile) {
        // The condition compares a constant with itself and is true, so the result depends only on
        // whether the extension is "ecm", ignoring case.
        if ("PSX".equals("PSX"))
            return getExtension(inputFile).equalsIgnoreCase("ecm");
        else
            return false;
    }

    /**
     * Opens the file as a 7z archive through SevenZFile. It returns true at the first
     * non-directory entry whose stored name isSupportedRom accepts with false. A file that cannot
     * be read as 7z, or any other IOException, gives false.
     */
    public static boolean containsValidEntry(File zipFile) {
        boolean isZipFineToPlay = false;
        try (SevenZFile archive = new SevenZFile(zipFile)) {
            for (SevenZArchiveEntry entry = archive.getNextEntry(); entry != null; entry = archive.getNextEntry()) {
                if (!entry.isDirectory())
                    if (PlatformConfig.isSupportedRom(entry.getName(), false)) {
                        isZipFineToPlay = true;
                        break;
                    }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isZipFineToPlay;
    }


    /**
     * Returns the entry name of the first supported ROM in a zip, or null when no entry qualifies
     * or opening or reading fails.
     */
    public static String findRomInZip(File zipFile) {
        ZipFile zip;
        String romPath = null;
        try {
            zip = new ZipFile(zipFile.getPath());
            Enumeration<? extends ZipEntry> enumeration = zip.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
                if (entry.isDirectory())
                    continue;
                // The check runs on a path made of the zip's parent folder plus the entry name,
                // but the value returned is the bare entry name inside the archive. Nothing is
                // extracted here.
                String areaPath = zipFile.getParent() + "/"
                        + entry.getName();
                if (PlatformConfig.isSupportedRom(areaPath, false)) {
                    romPath = entry.getName();
                    break;
                }

            }
            zip.close();
            return romPath;
        } catch (IOException e) {
            e.printStackTrace();
            return romPath;
        }
    }

    /**
     * For "/sdcard/roms/a.bin" it returns "/sdcard/roms". The path is made absolute first, so
     * relative input resolves against the working directory. A file directly under the root, such
     * as "/a", has its last slash at index 0 and yields "".
     */
    public static String getParentPath(String filePath) {

        File localFile = new File(filePath);

        String absolutePath = localFile.getAbsolutePath();

        int lastSlash = absolutePath.lastIndexOf("/");

        return ((lastSlash > 0) && (lastSlash <= -1 + localFile.getAbsolutePath().length()))
                ? localFile.getAbsolutePath().substring(0, lastSlash)
                : "";
    }

    /**
     * A missing path does nothing. The return values of delete() are not checked, so callers
     * cannot tell whether anything is left behind.
     */
    public static void deleteRecursively(File f) {
        if (f.exists()) {
            if (f.isFile())
                f.delete();
            else if (f.isDirectory()) {
                File[] files = f.listFiles();
                // listFiles returns null for an unreadable directory; its contents are then left.
                for (int i = 0; files != null && i < files.length; ++i) {
                    deleteRecursively(files[i]);
                }
                // Children are deleted first because File.delete on a non-empty directory fails.
                f.delete();
            }
        }
    }

    /**
     * Extracts zip entries into dstDir in archive order. The path of the first extracted file that
     * isSupportedRom accepts with true is returned.
     */
    public static String unzipAll(File zipFile, File dstDir) {
        //////////解壓縮功能//////////
        //壓縮檔名稱
        String strZipName = zipFile.getPath();
        String romPath = "";
        try (ZipFile zip = new ZipFile(strZipName)) {
            Enumeration<?> e = zip.entries();
            ZipEntry zipEntry = null;
            while (e.hasMoreElements()) {
                zipEntry = (ZipEntry) e.nextElement();
                if (!zipEntry.isDirectory()) {

                    // dstDir is created only once a file entry is reached, so a zip with only
                    // directories creates nothing.
                    if (!dstDir.exists())
                        dstDir.mkdirs();

                    // Entry names are joined with "/" and can hold subfolders. A name such as
                    // "../x.bin" resolves outside dstDir and fails the canonical-path check below.
                    String strFilePath = dstDir.getPath() + "/"
                            + zipEntry.getName();

                    // Skip entries that would be written outside dstDir
                    if (!new File(strFilePath).getCanonicalPath()
                            .startsWith(dstDir.getCanonicalPath() + File.separator))
                        continue;

                    //開啟檔案
                    new File(strFilePath).getParentFile().mkdirs();
                    writeEntry(zip, zipEntry, strFilePath);
                    // Extraction stops at the first supported ROM, whose path is the result;
                    // entries after it in the archive are not written. The result stays "" when no
                    // entry is a supported ROM or opening failed.
                    if (PlatformConfig.isSupportedRom(strFilePath, true)) {
                        romPath = strFilePath;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return romPath;
    }

    /** Writes one entry of an open zip archive to the file at filePath. */
    private static void writeEntry(ZipFile zip, ZipEntry zipEntry, String filePath)
            throws IOException {
        // FileOutputStream truncates any existing file at filePath. Try-with-resources closes both
        // streams even when a read or write throws, and the IOException then reaches the caller.
        try (FileOutputStream fos = new FileOutputStream(filePath);
             InputStream in = zip.getInputStream(zipEntry)) {
            int c;
            byte[] by = new byte[1024];
            //寫入檔案
            while ((c = in.read(by)) != -1) {
                fos.write(by, 0, c);
            }
        }
    }

    /**
     * Extracts only the first entry that isSupportedRom accepts with false. It goes to a fixed
     * name in a tmp folder under external storage, and that path is returned, or null when none
     * matches or I/O fails.
     */
    public static String extractFirstEntry(File zipFile) {
        String romPath = null;
        try (ZipFile zip = new ZipFile(zipFile.getPath())) {
            Enumeration<?> e = zip.entries();
            ZipEntry zipEntry = null;
            while (e.hasMoreElements()) {
                zipEntry = (ZipEntry) e.nextElement();
                if (zipEntry.isDirectory())
                    continue;
                String areaPath = zipFile.getParent() + "/"
                        + zipEntry.getName();
                if (PlatformConfig.isSupportedRom(areaPath, false)) {
                    File parent = null;
                    // Each condition compares a constant with another constant. Only the branch
                    // comparing the constant with itself is true, so that branch's tmp folder is
                    // always the one used.
                    if ("PSX".equals("WSC")) {
                        parent = new File(Environment
                                .getExternalStorageDirectory()
                                .getAbsolutePath() + "/" + "PlayDeck/wsc/tmp/");
                    } else if ("PSX".equals("NES")) {
                        parent = new File(Environment
                                .getExternalStorageDirectory()
                                .getAbsolutePath() + "/" + "PlayDeck/nes/tmp/");
                    } else if ("PSX".equals("SNES")) {
                        parent = new File(Environment
                                .getExternalStorageDirectory()
                                .getAbsolutePath() + "/" + "PlayDeck/snes/tmp/");
                    } else if ("PSX".equals("PCE")) {
                        parent = new File(Environment
                                .getExternalStorageDirectory()
                                .getAbsolutePath() + "/" + "PlayDeck/pce/tmp/");
                    } else if ("PSX".equals("MD")) {
                        parent = new File(Environment
                                .getExternalStorageDirectory()
                                .getAbsolutePath() + "/" + "PlayDeck/md/tmp/");
                    } else if ("PSX".equals("PSX")) {
                        parent = new File(Environment
                                .getExternalStorageDirectory()
                                .getAbsolutePath() + "/" + "PlayDeck/psx/tmp/");
                    } else if ("PSX".equals("N64")) {
                        parent = new File(Environment
                            .getExternalStorageDirectory()
                            .getAbsolutePath() + "/" + "PlayDeck/n64/tmp/");
                    } else {
                        parent = new File(Environment
                                .getExternalStorageDirectory()
                                .getAbsolutePath() + "/" + "VMgbc/tmp/");
                    }


                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    // The output name keeps just the entry's suffix, so "Game.BIN" becomes
                    // "unzip.BIN". Each call overwrites the previous result of the same suffix.
                    String filename = "unzip." + getSuffix(zipEntry.getName());

                    String strFilePath = parent.getPath() + "/" + filename;

                    writeEntry(zip, zipEntry, strFilePath);
                    romPath = strFilePath;
                    break;
                }
            }
            return romPath;
        } catch (IOException e) {
            e.printStackTrace();
            return romPath;
        }
    }

    /**
     * Returns the suffix for a given filename, or the filename itself
     * if it contains no dot.
     */
    public static String getSuffix(String filename) {
        // Unlike getExtension, a leading dot still splits: ".x" gives "x". No dot returns the
        // whole name, and null returns null.
        if (filename == null) {
            return null;
        } else {
            int index = filename.lastIndexOf(".");
            if (index == -1) {
                return filename;
            } else {
                String suffix = filename.substring(index + 1);
                return suffix;
            }
        }
    }


    /**
     * Copies src_path to des_path, truncating or creating the destination. Failures are only
     * printed, so callers get no signal that the copy failed.
     */
    public static void copyFile(String src_path, String des_path) {
        File src = new File(src_path);
        File des = new File(des_path);

        FileChannel src_channel = null, des_channel = null;
        try {
            src_channel = new java.io.FileInputStream(src).getChannel();
            des_channel = new java.io.FileOutputStream(des).getChannel();

            // Copies through a single transferTo call starting at offset 0 and covering the source
            // size as it is at that moment.
            src_channel.transferTo(0, src_channel.size(), des_channel);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing each channel also closes the stream that was created inline for it. A
            // failure opening the destination still closes the source channel here.
            if (src_channel != null) {
                try {
                    src_channel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (des_channel != null) {
                try {
                    des_channel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean isNavigationBarAtBottom(Context curActivity){
        Resources resources = curActivity.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        boolean isPhone = true;
        // Worked cases: a 1080x1920 portrait phone with sw360 gives true. The same phone in
        // landscape, 1920x1080, gives false. Any device with a smallest width of 600dp or more
        // gives true in either orientation.
        if (displayMetrics.widthPixels
                == displayMetrics.heightPixels
                || configuration.smallestScreenWidthDp >= 600) {
            isPhone = false;
        }

        // True where the navigation bar sits at the bottom, as LayoutAdjustActivity reads it: a
        // square or 600dp-or-wider display keeps it there, a smaller one only in portrait (in
        // landscape its bar moves to the side, so a small-screen device in landscape yields false).
        isPhone = isPhone == false
                || displayMetrics.widthPixels
                < displayMetrics.heightPixels;
        return isPhone;
    }

    public static boolean isNavigationBarShown(Context context){
        boolean isNavigationBarShown = true;
        // Below API 19 the preference is not read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
            String showopt = sp.getString(
                    "list_layout_system_bar_key", "all_hide");
            // Only "all_show" and "status_hide" leave the navigation bar shown; the default
            // "all_hide" yields false on API 19 and later, while older versions always return true.
            if (!(showopt.equals("all_show") || showopt
                    .equals("status_hide"))) {
                isNavigationBarShown = false;
            } else {
                isNavigationBarShown = true;
            }
        }
        return isNavigationBarShown;

    }

    /**
     * Applies the system-bar preference to the activity's window. "all_show" sets no flags,
     * "status_hide" hides only the status bar, and any other value, the default included, hides
     * both bars.
     */
    public static void applyImmersiveMode(Activity activity){

        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(activity.getApplicationContext());
        String showopt = sp.getString(
                "list_layout_system_bar_key", "all_hide");
        // Any preference other than "all_show" enables immersive mode; the navigation bar flag is
        // set only for values other than "all_show" and "status_hide".
        Boolean isImmersiveMode = !showopt.equals("all_show");
        Boolean hideNavigationBar = !(showopt.equals("all_show") || showopt
                .equals("status_hide"));

        int currentApiVersion = Build.VERSION.SDK_INT;

        int flags = 0;

        Window window = activity.getWindow();
        View decorView = window.getDecorView();

        if(isImmersiveMode)
        {
            // Below API 16, View.SYSTEM_UI_FLAG_FULLSCREEN does not exist, so the older window
            // flag is used instead.
            if(currentApiVersion < Build.VERSION_CODES.JELLY_BEAN)
            {
                window.addFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            else
            {
                flags = View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }

            // JELLY_BEAN_MR2 is API 18, so the translucent window flags are set only from API 19
            // on.
            if (currentApiVersion > Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }

        if(hideNavigationBar)
        {
            // The navigation bar flags follow the system-bar preference, so "status_hide"
            // leaves the navigation bar visible.
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            if (currentApiVersion > Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }

        // Sticky immersive mode needs API 19. It is added whenever either bar is hidden, so a
        // swipe shows the bars only briefly.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT)
        {
            if(isImmersiveMode || hideNavigationBar)
            {
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        }

        // With "all_show", flags stays 0, so this call clears any system UI flags set before.
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Only the exact value "all_show" returns true; the default "all_hide" and every other value
     * return false.
     */
    public static Boolean isAllBarsShown(Context context){
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        String showopt = sp.getString(
                "list_layout_system_bar_key", "all_hide");
        return showopt.equals("all_show");
    }

    public static String removeExtension(String filePath)
    {

        // 取得檔案名稱
        String fileName = filePath;

        // 尋找檔名中的分隔符號
        int sep = filePath.lastIndexOf('.');

        // 有出現分隔符號
        if (sep != -1 && sep != 0)
        {

            // The dot is searched for across the whole path, so "dir/game.cue" gives "dir/game"
            // and a path with no dot comes back unchanged.
            fileName = filePath.substring(0, sep);

        }

        // 回傳結果
        return fileName;

    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request.
     * For 1920x1080 with 224x144: the halves are 960x540, factor 2 gives 480x270 and still passes,
     * factor 4 gives 240x135 and fails on height, so the result is 4.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 圖片原始大小
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image that already fits within reqWidth by reqHeight keeps a factor of 1 and is
        // decoded at full size.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // 計算最大的inSampleSize(2的次方)
            // 讓原圖得寬高減半仍大於所需寬高
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes the file at pathName as a thumbnail scaled toward 224x144. An IOException gives
     * null, and so does a file that BitmapFactory cannot decode.
     */
    public static Bitmap decodeSampledBitmap(String pathName) {
        Bitmap bitmap = null;
        try {
            // 取得圖片大小
            FileInputStream fs = new FileInputStream(pathName);
            //此段程式碼很重要，讓使用者僅解析圖片的外框
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This first pass fills only outWidth and outHeight. It uses up the stream, which is
            // why the file is opened again for the real decode.
            BitmapFactory.decodeStream(fs, null, options);
            fs.close();

            // 計算inSampleSize
            options.inSampleSize = calculateInSampleSize(options, 224, 144);
            // 實際Decode圖片
            options.inJustDecodeBounds = false;
            // RGB_565 stores two bytes per pixel and has no alpha, so transparency in the image is
            // lost.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            fs = new FileInputStream(pathName);
            bitmap = BitmapFactory.decodeStream(fs, null, options);
            fs.close();

        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Encodes s as UTF-8 and decodes it again; "UTF8" is an accepted alias. A null s throws
     * NullPointerException rather than being caught.
     */
    public static String toUtf8(String s){
        String result = "";
        try {
            result = new String(s.getBytes("UTF8"), "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return  result;
    }

    public static boolean isTablet(Context context){
        double widthInches, heightInches;
        WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = manager.getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displaymetrics);
        // Pixel counts divided by the physical dpi give inches. For example, 1080x1920 at 420 dpi
        // gives about 2.57 by 4.57 inches and a diagonal near 5.24, which is not a tablet. Only a
        // diagonal strictly above 7.0 counts.
        widthInches = displaymetrics.widthPixels / displaymetrics.xdpi;
        heightInches = displaymetrics.heightPixels / displaymetrics.ydpi;
        double diagonalInches = Math.sqrt(widthInches * widthInches
                + heightInches * heightInches);
        Log.d("Utility","isTablet inch = "+diagonalInches);
        return (diagonalInches > 7.0);
    }

    /**
     * Gets the current app version name.
     * <pre>
     * if package name is not found(i.e can't find itself), an empty string
     * is returned
     * </pre>
     */
    public static String getAppVersion(Context context) {
        String version = "";
        PackageManager pManager = context.getPackageManager();
        try {
            // Looks up this app's own package with no extra flags. The versionName from the
            // manifest is returned as is.
            PackageInfo info = pManager.getPackageInfo(context.getPackageName(),
                    0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns the paths of all removable storage volumes.
     */
    public static String[] getRemovableStoragePaths(final Context context) {
        List<String> list = new ArrayList<String>();
        try {
            StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            // getVolumeList is found by reflection on the StorageManager's runtime class. Any of
            // the four caught exceptions stops the scan and returns the paths already collected.
            Method getVolumeList = manager.getClass().getDeclaredMethod("getVolumeList");
            Object[] volumes = (Object[]) getVolumeList.invoke(manager);
            for (Object volume : volumes) {
                // getDeclaredMethod searches only the runtime class of each volume, not its
                // superclasses. A missing method ends the whole scan through
                // NoSuchMethodException.
                Method getPath = volume.getClass().getDeclaredMethod("getPath");
                Method isRemovable = volume.getClass().getDeclaredMethod("isRemovable");
                String path = (String) getPath.invoke(volume);
                boolean removable = (Boolean) isRemovable.invoke(volume);
                if (removable == true)
                    list.add(path);
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Returns an empty array when nothing is removable or the first reflection call fails.
        return list.toArray(new String[list.size()]);
    }

    /**
     * This is written by setTracker and read by trackEvent. It is public, so any code can also
     * replace it directly.
     */
    public static Tracker tracker;
}
