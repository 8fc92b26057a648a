/*
 * Tests the BIOS file screen under Robolectric: automatic search over external storage and added
 * storage volumes, a manual chooser that walks folders, a clear button, and the rules for which
 * files count as a BIOS. Each test writes files, opens the screen and drives its buttons. It then
 * checks both the path stored through SaveDataManager and the path shown on screen. Work triggered
 * by a click is awaited by idling the main looper, because its dialogs and toasts are posted
 * there.
 */
package com.valranex;

import static com.valranex.GameStartActivityTest.write;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.matsuemulator.psxlite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PsxFileSelectActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Folder under emulated external storage where the search and chooser tests put their BIOS
     * candidates.
     */
    private final File root = new File(Environment.getExternalStorageDirectory(), "dl");
    /**
     * Reads and writes the same settings the screen uses, so a test can preset a BIOS path and
     * check what a pick stored.
     */
    private final SaveDataManager sdm = new SaveDataManager(RuntimeEnvironment.getApplication());

    private PsxFileSelectActivity open() {
        return Robolectric.buildActivity(PsxFileSelectActivity.class).setup().get();
    }

    /**
     * After the click, runs the tasks queued on the main looper so that any dialog or toast the
     * click posts exists before the caller asserts.
     */
    private static void tap(PsxFileSelectActivity a, int button) {
        a.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shown(PsxFileSelectActivity a) {
        return ((TextView) a.findViewById(R.id.tv_bios_file)).getText().toString();
    }

    /** Presses Auto search and waits (bounded) for the scan thread to post its result. */
    private static Dialog autoSearch(PsxFileSelectActivity a) throws InterruptedException {
        a.findViewById(R.id.button_auto_search).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof MaterialDialog && progress.isShowing());
        // Polls up to 500 times at 20 ms each, about ten seconds. Each round idles the looper so
        // the posted result can close the progress dialog. The assertFalse after the loop fails
        // the test if the dialog never closes.
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
        // The dialog shown last once the progress dialog closed; callers cast it to the result
        // list only when files were expected.
        return ShadowDialog.getLatestDialog();
    }

    /** The names the file chooser lists; picks the row named {@code pick} when given. */
    private static List<String> chooser(String pick) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = d.getListView().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) names.add(items.getItem(i).toString());
        if (pick != null) {
            // names.indexOf(pick) gives the row's position, and the following idle lets the
            // click's navigation or store finish before the names are returned.
            d.getListView().performItemClick(null, names.indexOf(pick), 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return names;
    }

    @Test
    public void autoSearchFindsBiosAndStoresPick() throws Exception {
        // Files of exactly 512 KiB with the flag set to true. onlyRealBiosFilesAreAccepted shows
        // that both the size and the flag decide acceptance.
        File onSd = write(new File(root, "psx/SCPH1001.BIN"), 512 * 1024, true);
        File card = tmp.newFolder("card");
        File bios = write(new File(card, "bios/scph5502.bin"), 512 * 1024, true);
        StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        // Adds a mounted volume rooted at the temporary "card" folder, so the search covers a
        // second location besides external storage.
        shadowOf(sm).addStorageVolume(new StorageVolume("sd", card, card, "SD", false, true, false, false, false,
                0L, Process.myUserHandle(), null, "sd", "mounted"));
        PsxFileSelectActivity a = open();

        MaterialDialog found = (MaterialDialog) autoSearch(a);
        // The expected order puts the external storage match first and the volume's match second.
        assertEquals(Arrays.asList(onSd.getAbsolutePath(), bios.getAbsolutePath()),
                found.getItems().stream().map(Object::toString).toList());
        // Selects row 1, the volume's file, so the stored path proves that the selection was used
        // rather than the first hit.
        found.setSelectedIndex(1);
        found.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bios.getAbsolutePath(), sdm.getBiosFile());
        assertEquals(bios.getAbsolutePath(), shown(a));
    }

    @Test
    public void selectWalksFoldersAndStoresBios() throws Exception {
        File bios = write(new File(root, "scph5501.bin"), 512 * 1024, true);
        write(new File(root, "readme.txt"), 4, false);
        new File(root, "old").mkdirs();
        sdm.setBiosFile(new File(root, "old/scph1000.bin").getPath());
        PsxFileSelectActivity a = open();

        tap(a, R.id.button_user_select);
        // The stored path points into the empty "old" folder, so the chooser opens there and lists
        // only "..". Picking ".." moves up to "dl", where readme.txt is left out and folders carry
        // a trailing slash.
        assertEquals(Arrays.asList(".."), chooser(".."));
        assertEquals(Arrays.asList("..", "old/", "scph5501.bin"), chooser("scph5501.bin"));
        assertEquals(bios.getAbsolutePath(), sdm.getBiosFile());
        assertEquals(bios.getAbsolutePath(), shown(a));
    }

    @Test
    public void clearStoresNone() throws Exception {
        // The stored path is shown as it is, even though no file exists there.
        sdm.setBiosFile("/x/scph1001.bin");
        PsxFileSelectActivity a = open();
        assertEquals("/x/scph1001.bin", shown(a));
        tap(a, R.id.button_user_clear);
        // Clearing stores the literal "none", and the screen then shows a placeholder string
        // instead of a path.
        assertEquals("none", sdm.getBiosFile());
        assertEquals(a.getString(R.string.settings_core_bios_select_file_user_selected), shown(a));
    }

    @Test
    public void onlyRealBiosFilesAreAccepted() throws Exception {
        // Each file misses one rule: scph1001.bin is one byte over 512 KiB, scph7502.bin has the
        // right size but its flag is false, and bios.bin passes on size and flag but not on name.
        write(new File(root, "scph1001.bin"), 512 * 1024 + 1, true);
        write(new File(root, "scph7502.bin"), 512 * 1024, false);
        write(new File(root, "bios.bin"), 512 * 1024, true);
        PsxFileSelectActivity a = open();

        autoSearch(a);
        // None of the three is found, so a toast is shown where the result list would be.
        assertEquals(a.getString(R.string.settings_core_bios_not_found), ShadowToast.getTextOfLatestToast());

        // the chooser starts at "/" with no BIOS stored
        tap(a, R.id.button_user_select);
        assertEquals("/", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        for (String name : new String[] {"scph1001.bin", "scph7502.bin"}) {
            // Each round stores x.bin in "dl" so the chooser opens there, and afterwards checks
            // that the rejected pick left this value unchanged.
            sdm.setBiosFile(new File(root, "x.bin").getPath());
            tap(a, R.id.button_user_select);
            chooser(name);
            assertEquals(a.getString(R.string.settings_core_bios_is_not_collect), ShadowToast.getTextOfLatestToast());
            assertEquals(new File(root, "x.bin").getPath(), sdm.getBiosFile());
        }
        // the search skips it by name, but picked by hand its content makes it a BIOS
        tap(a, R.id.button_user_select);
        chooser("bios.bin");
        assertEquals(new File(root, "bios.bin").getPath(), sdm.getBiosFile());
    }
}
