/*
 * Drives the in-game disk swap screen from the game menu and checks that the chosen disk reaches
 * the emulator core. A playlist ROM opens the screen in "index" mode, where a tap picks a disc by
 * its position in the list. A plain ROM opens it in "all" mode, which lists registered ROM files
 * by path. The second test also checks how saves follow a swap: a quick save is written under the
 * new disk, and exiting without saving leaves the first disk's memory card content under the new
 * disk's card path.
 */
package com.valranex;

import static com.valranex.SaveDataManager.SaveDataType.KEY_MCD_DATA;
import static emucore.ShadowEmuEngine.disk;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;

import com.matsuemulator.psxlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.*;

@RunWith(RobolectricTestRunner.class)
public class PsxDiskSwapActivityTest extends GameTestBase {
    /**
     * Opens the swap screen through the game menu, checks the mode extra the screen was started
     * with, and returns its list; callers pass "index" for a playlist and "all" for a plain ROM.
     */
    private ListView swapList(String mode) {
        open(R.id.item_playing_menu_change_disk, PsxDiskSwapActivity.class);
        assertEquals(mode, opened.intent.getStringExtra("SWAP_MODE"));
        return screen.findViewById(R.id.lv_list);
    }

    @Test
    public void multiDiskImageSwapsByIndexAndBackChangesNothing() throws Exception {
        rom("d1.bin", "one");
        String d2 = rom("d2.bin", "two");
        // The m3u names d1.bin and then d2.bin, so its two lines give a max index of 2 and "Disc
        // 2" as row 1.
        start(rom("game.m3u", "d1.bin\nd2.bin\n"), true, "NORMAL");
        ListView list = swapList("index");
        assertEquals(2, opened.intent.getIntExtra("SWAP_MAX_INDEX", 0));
        assertEquals("Disc 2", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        returnToGame();
        await(() -> d2.equals(disk()));

        // Opening the screen again and backing out must leave d2 loaded; play(5) gives the core a
        // few frames in which a stray swap would show.
        swapList("index");
        back(screen);
        returnToGame();
        play(5);
        assertEquals(d2, disk());
    }

    /**
     * Memory card 1 of a ROM is the card save path for slot 0 with "1.mcr" appended.
     */
    private Path card1(String rom) {
        return Paths.get(saves.getSaveFilePath(rom, KEY_MCD_DATA, 0) + "1.mcr");
    }

    /** Swaps from one registered ROM to the other, saves there and exits. */
    @Test
    public void fileSwapMovesQuickSaveAndExitCopiesFirstDiskCardsToIt() throws Exception {
        String rom = rom("game.bin", "one");
        // Both the list row lookup and the disk check compare text against this canonical path.
        String other = new File(rom("other.bin", "two")).getCanonicalPath();
        saves.addRom(new File(rom));
        saves.addRom(new File(other));
        // Card data written for game.bin before the game starts; it must turn up under other.bin's
        // card path after the exit.
        Files.write(card1(rom), "saved game".getBytes());
        start(rom, true, "NORMAL");
        ListView list = swapList("all");
        // Finds the row whose text contains the other ROM's path, so the test does not depend on
        // the row order.
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(other));
        returnToGame();
        await(() -> other.equals(disk()));
        game.get().findViewById(R.id.ib_save_quick_state).performClick();
        await(() -> new File(quickState(other)).exists());

        menu(R.id.item_playing_menu_exit);
        press(DialogInterface.BUTTON_NEGATIVE);
        // The card bytes written for game.bin before start must now be readable under other.bin's
        // card 1.
        assertArrayEquals("saved game".getBytes(), Files.readAllBytes(card1(other)));
        // exited without save
        assertFalse(saves.findStateImage("other.bin", 0) != null || new File(quickState(rom)).exists());
    }
}
