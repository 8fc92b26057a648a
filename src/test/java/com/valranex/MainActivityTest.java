/*
 * Robolectric tests of the launcher screen, run against shadowed external storage. The helpers
 * write ROM files and zip and 7z archives under Environment.getExternalStorageDirectory(), and the
 * tests register them through SaveDataManager or the menus. After start() they read the titles and
 * pictures of the RecyclerView rows on screen. Work that ends off the main thread (search, unzip,
 * box art download) is awaited by waitUntil, which polls in real time and idles the main looper.
 * The box art test serves images from a local ImageSearchServer keyed by query words.
 */
package com.valranex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.*;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;
import android.widget.PopupMenu;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.matsuemulator.psxlite.R;
import com.valranex.utility.PlatformConfig;
import com.valranex.utility.Utility;

import org.apache.commons.compress.archivers.sevenz.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.*;

import boxart.ImageSearchServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
    /**
     * The tests read and write the application's default preferences and the SaveDataManager store
     * through this one application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();
    private final SaveDataManager store = new SaveDataManager(app);
    /**
     * Set by start(); list(), shown() and picture() read through it, so they always refer to the
     * most recently started activity.
     */
    private ActivityController<MainActivity> controller;

    /** Starts the launcher and writes its screen to target/screenshots/main.png (README's start). */
    @Test
    public void launcherStartsWithToolbarAndRomList() throws Exception {
        // Built without start(), so no storage permission is granted for this activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        assertNotNull(activity.getSupportActionBar());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertNotNull(list);
        assertEquals(View.VISIBLE, list.getVisibility());

        // The decor view is drawn into an ARGB bitmap of its own size and written as a PNG under
        // target/screenshots, relative to the working directory.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/main.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        assertTrue(out.length() > 0);
    }

    @Test
    public void listShowsRowsOrCardsWithPicturesAndKeepsPosition() throws Exception {
        start();
        // With an empty store, the first start shows the first-message alert.
        assertEquals(str(R.string.action_first_message_title), alertTitle());
        // Four named entries plus e10 to e39 give 34 rows, enough for the list to scroll to
        // position 20.
        for (String name : "a.bin b.bin c.7z d.bin".split(" ")) store.addRom(rom("r/" + name));
        for (int i = 10; i < 40; i++) store.addRom(rom("r/e" + i + ".bin"));
        // With box art on, a.bin gets a 40x30 box art image and b.bin a 20x50 save-state image in
        // slot 0.
        prefs().putBoolean("settings_display_show_box_art", true).commit();
        store.saveBoxArt("a.bin", bitmap(40, 30));
        store.saveStateImage("b.bin", bitmap(20, 50), 0);

        start();
        // Rows appear in name order, and each row's picture comes from its own source: box art,
        // the state image, the unarchive icon for a 7z, and the no-image icon otherwise.
        assertEquals(List.of("a.bin", "b.bin", "c.7z", "d.bin"), shown().subList(0, 4));
        assertFalse(list().getLayoutManager() instanceof GridLayoutManager);
        assertEquals(40, picture(0).getWidth());
        assertEquals(20, picture(1).getWidth());
        assertTrue(picture(2).sameAs(drawable(R.drawable.unarchive)));
        assertTrue(picture(3).sameAs(drawable(R.drawable.noimage)));
        ((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(20, 0);
        idle();
        // The activity is destroyed after scrolling, so the next start must bring back the scroll
        // position on its own.
        controller.pause().stop().destroy();

        prefs().putString("key_settings_display_view_type", "card").commit();
        start();
        // The cast below works because GridLayoutManager extends LinearLayoutManager; position 20
        // survives both the restart and the switch to cards.
        assertTrue(list().getLayoutManager() instanceof GridLayoutManager);
        assertEquals(20, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void searchMenuRegistersFoundGamesOrSaysNoneFound() throws Exception {
        // These files exist on disk but are not in the store, so only the search can register
        // them; the list shows them in name order.
        rom("games/one.cue");
        rom("games/two.ecm");
        sevenZip("games/three.7z", "three.bin");
        MainActivity activity = start();
        search(activity);
        assertEquals(List.of("one.cue", "three.7z", "two.ecm"), shown());

        // cancelled: the walk of 50 folders stops and the list stays as it was
        for (int i = 0; i < 50; i++) new File(root, "games/deep/" + i).mkdirs();
        rom("games/four.bin");
        // The positive button of the progress dialog cancels the scan; the one-and-a-half-second
        // real sleep gives the background walk time to stop, and four.bin is not added.
        startSearch(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Thread.sleep(1500);
        assertEquals(List.of("one.cue", "three.7z", "two.ecm"), shown());

        // With the folder gone the search finds nothing; the not-found alert's negative button
        // opens the help screen.
        Utility.deleteRecursively(new File(root, "games"));
        search(activity);
        assertEquals(str(R.string.string_not_found_rom), alertTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchTakesImagesTheCoreAcceptsAndSevenZipsHoldingOne() throws Exception {
        // Extensions are matched without regard to case, as b.CUE and c.Bin show; rom() gives each
        // file four bytes of content.
        for (String name : "a.iso b.CUE c.Bin d.img e.pbp f.mdf g.toc h.cbn i.m3u".split(" ")) {
            assertTrue(name, PlatformConfig.isSupportedRom(rom("x/" + name).getPath(), true));
        }
        // These are zero-byte files; the content-bearing i.m3u above is accepted, while the empty
        // m3u is rejected.
        for (String name : "a.zip b.ecm c.7z d.bin.txt empty.m3u".split(" ")) {
            assertFalse(name, PlatformConfig.isSupportedRom(file("y/" + name, new byte[0]).getPath(), true));
        }
        // A 7z counts as valid when an entry, even one inside a folder, is a supported image; a
        // text-only 7z and a file that is not a 7z archive both give false.
        assertTrue(Utility.containsValidEntry(sevenZip("x/in.7z", "disc/in.CUE")));
        assertFalse(Utility.containsValidEntry(sevenZip("x/doc.7z", "readme.txt")));
        assertFalse(Utility.containsValidEntry(rom("x/broken.7z")));
    }

    @Test
    public void addMenuRegistersImageUnzipsZipAndSends7zToFileDec() throws Exception {
        // The ROM folder is stored as the user's directory, so the file chooser opens there, as
        // choose() checks through the dialog title.
        File dir = rom("roms/solo.iso").getParentFile();
        zip("roms/packed.zip", "packed/packed.bin");
        rom("roms/disc.ecm");
        store.setUserRomDirectory(dir.getPath());
        MainActivity activity = start();

        choose(activity, R.id.menu_rom_add, dir, "solo.iso");
        assertEquals(List.of("solo.iso"), shown());
        // The zip is unpacked off the main thread, into a folder named after the zip and then the
        // entry's own path, hence packed/packed/packed.bin.
        choose(activity, R.id.menu_rom_add, dir, "packed.zip");
        waitUntil(() -> shown().equals(List.of("packed.bin", "solo.iso")));
        assertTrue(new File(dir, "packed/packed/packed.bin").isFile());

        // An ecm file goes to FileDecActivity for a result, with its path in the FILE extra; the
        // test adds disc.bin itself to play the decoder's part, and the NEW_FILE_ADDED result
        // makes the list reload.
        choose(activity, R.id.menu_rom_add, dir, "disc.ecm");
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileDecActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(new File(dir, "disc.ecm").getPath(), started.intent.getStringExtra("FILE"));
        store.addRom(rom("roms/disc.bin"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("NEW_FILE_ADDED", true));
        assertEquals(List.of("disc.bin", "packed.bin", "solo.iso"), shown());
    }

    @Test
    public void unzipAllUnpacksUpToTheImageAndGivesNothingWithoutOne() throws Exception {
        File pack = new File(root, "z/pack"), docs = new File(root, "z/docs");
        // unzipAll returns the path of the first image entry and stops there: readme.txt, written
        // before it, is extracted, while later.txt is not.
        assertEquals(pack + "/disc/game.bin", Utility.unzipAll(zip("z/pack.zip", "readme.txt", "disc/game.bin", "later.txt"), pack));
        assertTrue(new File(pack, "readme.txt").isFile() && !new File(pack, "later.txt").exists());
        // Without an image entry the result is the empty string, and the ../outside.bin entry is
        // not written outside the target folder.
        assertEquals("", Utility.unzipAll(zip("z/docs.zip", "readme.txt", "../outside.bin"), docs));
        assertTrue(new File(docs, "readme.txt").isFile() && !new File(root, "z/outside.bin").exists());
    }

    @Test
    public void folderMenuStoresShowsAndSearchesFolder() throws Exception {
        // outside.bin lies outside the chosen folder, so it must not be listed; choosing mine and
        // pressing the positive button stores the folder, searches it and shows its name as the
        // subtitle.
        rom("outside.bin");
        File mine = rom("mine/inside.bin").getParentFile();
        MainActivity activity = start();
        choose(activity, R.id.menu_rom_directory, root, "mine").getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> shown().equals(List.of("inside.bin")));
        assertEquals("mine", activity.getSupportActionBar().getSubtitle());
        assertEquals(mine.getAbsolutePath(), store.getUserRomDirectory());
    }

    @Test
    public void swipeDropsEntryAndPopupRemoveDeletesFile() throws Exception {
        // The rows are a, keep, z in name order; swiping row 1 drops keep.bin from the list and
        // the store but leaves its file on disk.
        File keep = rom("r/keep.bin"), gone = rom("r/z.bin");
        for (File f : new File[] {rom("r/a.bin"), keep, gone}) store.addRom(f);
        MainActivity activity = start();
        swipe(list().getChildAt(1));
        assertEquals(List.of("a.bin", "z.bin"), shown());
        assertEquals(2, store.getRomList().size());
        assertTrue(keep.exists());

        // The popup's remove item deletes the file itself and shows a toast ending with the file
        // name and the delete message.
        click(popup(1), R.id.item_remove_rom);
        assertEquals(List.of("a.bin"), shown());
        assertFalse(gone.exists());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("z.bin" + str(R.string.string_delete_message)));

        // a game started by the last-play button returns after the last row was removed
        prefs().putString("LAST_PLAY_GAME", keep.getPath()).commit();
        // The result is sent back with the intent that was started, as receiveResult needs.
        activity.findViewById(R.id.fab_last_play).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals(List.of("a.bin"), shown());
    }

    @Test
    public void popupBoxArtDownloadsFromImageSearchAndRemovesIt() throws Exception {
        store.addRom(rom("r/Crash Bandicoot.bin"));
        // The server answers queries by word: bandicoot maps to a 40x30 PNG and spyro to a 10x10
        // one, so a row picture of width 40 shows which image was picked.
        try (ImageSearchServer server = new ImageSearchServer(Map.of("spyro", png(10, 10), "bandicoot", png(40, 30)))) {
            start();
            click(popup(0), R.id.item_download_box_art);
            assertNull(store.getBoxArtPath("Crash Bandicoot.bin")); // the click does not wait for the search
            waitUntil(() -> store.getBoxArtPath("Crash Bandicoot.bin") != null);
            assertEquals(40, picture(0).getWidth());

            // Once box art exists, the first popup item is retitled to remove it, and the same
            // item id now deletes the box art and brings back the no-image icon.
            PopupMenu menu = popup(0);
            assertEquals(str(R.string.context_menu_item_remove_box_art), menu.getMenu().getItem(0).getTitle());
            click(menu, R.id.item_download_box_art);
            assertNull(store.getBoxArtPath("Crash Bandicoot.bin"));
            assertTrue(picture(0).sameAs(drawable(R.drawable.noimage)));
        }
    }

    @Test
    public void lastPlayStartsLastGameAndReturnRefreshesThumbnail() throws Exception {
        File game = rom("r/game.bin");
        store.addRom(game);
        MainActivity activity = start();
        View fab = activity.findViewById(R.id.fab_last_play);
        // With no LAST_PLAY_GAME preference the button starts nothing; once it is set, the game
        // starts for a result with request code 123 and the path in ROM_FILE.
        fab.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        prefs().putString("LAST_PLAY_GAME", game.getPath()).commit();
        fab.performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GameStartActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(game.getPath(), started.intent.getStringExtra("ROM_FILE"));
        assertEquals(123, started.requestCode);

        // Tapping a row title also starts the game; a state image saved before the result comes
        // back becomes the row's new thumbnail.
        list().getChildAt(0).findViewById(R.id.cardArticleTitle).performClick();
        started = shadowOf(activity).getNextStartedActivityForResult();
        store.saveStateImage("game.bin", bitmap(20, 50), 0);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals(20, picture(0).getWidth());
    }

    @Test
    public void helpAndSettingsMenusOpenTheirScreens() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Settings open for a result; a back key on the built settings screen sets that result,
        // and passing it back to the launcher makes it switch to the card grid.
        shadowOf(activity).clickMenuItem(R.id.menu_preference);
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        DisplayPreferenceActivity screen = Robolectric.buildActivity(DisplayPreferenceActivity.class, settings.intent).setup().get();
        prefs().putString("key_settings_display_view_type", "card").commit();
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(activity).receiveResult(settings.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(list().getLayoutManager() instanceof GridLayoutManager);
    }

    /**
     * Storage permission is granted before the build so that the activity can read external
     * storage from its first lifecycle callbacks.
     */
    private MainActivity start() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private RecyclerView list() {
        return controller.get().findViewById(R.id.recycler_view);
    }

    /**
     * Advances the main looper clock by 100 ms, running posted tasks and those delayed by up to
     * that much.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Polls up to 400 times with a 25 ms real sleep plus a looper idle each round, at least 10
     * seconds in all; the final assert fails the test if the condition is still false.
     */
    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Only rows attached as child views are read, not the whole adapter, so long lists give only
     * the rows on screen.
     */
    private List<String> shown() {
        idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.cardArticleTitle)).getText().toString());
        }
        return titles;
    }

    /**
     * Assumes the row's image is a BitmapDrawable; any other drawable type throws a
     * ClassCastException.
     */
    private Bitmap picture(int row) {
        idle();
        return ((BitmapDrawable) ((ImageView) list().getChildAt(row).findViewById(R.id.cardArticleImage)).getDrawable()).getBitmap();
    }

    private Bitmap drawable(int id) {
        return BitmapFactory.decodeResource(app.getResources(), id);
    }

    private String alertTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    private String str(int id) {
        return app.getString(id);
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    /**
     * The menu first shows a confirm alert whose positive button starts the scan; the first
     * ProgressDialog among the shown dialogs is returned, and get() throws if there is none.
     */
    private ProgressDialog startSearch(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_rom_search);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
    }

    /**
     * The search is treated as finished once its progress dialog is no longer showing.
     */
    private void search(MainActivity activity) throws InterruptedException {
        Dialog scan = startSearch(activity);
        waitUntil(() -> !scan.isShowing());
    }

    /**
     * The chooser fragment is found by its tag, its title must equal the expected folder path, and
     * onSelection is called directly with the entry's index, as a tap would do.
     */
    private MaterialDialog choose(MainActivity activity, int menuId, File folder, String name) {
        shadowOf(activity).clickMenuItem(menuId);
        idle();
        DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("optional-identifier");
        MaterialDialog dialog = (MaterialDialog) chooser.getDialog();
        assertEquals(folder.getAbsolutePath(), dialog.getTitleView().getText().toString());
        ((MaterialDialog.ListCallback) chooser).onSelection(dialog, null, dialog.getItems().indexOf(name), name);
        idle();
        // The dialog is returned so that folder mode can still press its positive button.
        return dialog;
    }

    private PopupMenu popup(int row) {
        list().getChildAt(row).findViewById(R.id.cardArticleOptionMenu).performClick();
        // The options button opens a popup menu, and the shadow hands back the latest one created.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void click(PopupMenu menu, int itemId) {
        // The item listener is called directly, since the popup is not really displayed.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    /**
     * Twelve events, 10 ms apart, move from 0.9 to 0.1 of the list width, since i is capped at 10;
     * the up event repeats the last x. For a width of 720, x runs from 648 down to 72, and two
     * idle seconds let the swipe animation finish.
     */
    private void swipe(View row) {
        float y = row.getTop() + row.getHeight() / 2f, w = list().getWidth();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list().dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, w * (0.9f - Math.min(i, 10) * 0.08f), y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Creates any missing parent folders under the storage root, then writes the bytes, replacing
     * any earlier content.
     */
    private File file(String path, byte[] bytes) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    /**
     * Every ROM holds four bytes, so it is not empty, unlike the zero-byte files made through
     * file().
     */
    private File rom(String path) throws IOException {
        return file(path, "disc".getBytes());
    }

    /**
     * The file is first created empty so that its folders exist; each entry holds the same four
     * bytes as a ROM.
     */
    private File zip(String path, String... entries) throws IOException {
        File f = file(path, new byte[0]);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write("disc".getBytes());
            }
        }
        return f;
    }

    private File sevenZip(String path, String entry) throws IOException {
        File f = file(path, new byte[0]);
        try (SevenZOutputFile out = new SevenZOutputFile(f)) {
            // f supplies the entry's file attributes, and entry sets its name inside the archive.
            out.putArchiveEntry(out.createArchiveEntry(f, entry));
            out.write("disc".getBytes());
            out.closeArchiveEntry();
        }
        return f;
    }

    private static Bitmap bitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Encodes a blank bitmap of the given size as PNG bytes for the image server to serve.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap(width, height).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
