/*
 * Tests the state slot screen opened from the game menu in save and load mode. Files in the ROM
 * directory's "state" folder give each slot its title, with a date and time taken from the file
 * name, and saved images give the thumbnails. Tapping a card closes the screen, and when the game
 * comes back it writes or loads that slot.
 */
package com.valranex;

import static emucore.ShadowEmuEngine.frames;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.matsuemulator.psxlite.R;
import com.valranex.utility.PlatformConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StateSaveActivityTest extends GameTestBase {
    private final File stateDir = new File(PlatformConfig.getRomDirectory(), "state");

    /**
     * Opens the slot screen through a game menu item, checks that its TYPE extra matches, and
     * returns its card list.
     */
    private RecyclerView slots(int item, String type) {
        open(item, StateSaveActivity.class);
        assertEquals(type, opened.intent.getStringExtra("TYPE"));
        return screen.findViewById(R.id.recyclerView);
    }

    /**
     * Looks up a view inside the card at adapter position slot; the card's holder must already be
     * bound.
     */
    private static View card(RecyclerView list, int slot, int view) {
        return list.findViewHolderForAdapterPosition(slot).itemView.findViewById(view);
    }

    private static int thumbnailWidth(RecyclerView list, int slot) {
        return ((ImageView) card(list, slot, R.id.cardArticleImage)).getDrawable().getIntrinsicWidth();
    }

    private void pick(RecyclerView list, int slot) {
        card(list, slot, R.id.cardView).performClick();
        assertTrue(screen.isFinishing());
        returnToGame();
    }

    @Test
    public void menuSaveShowsSixteenSlotsAndGameWritesTheTappedSlot() throws Exception {
        String rom = rom("game.bin", "disc");
        stateDir.mkdirs();
        // The date in this file name, "2020-01-02_3-4-5", becomes the title "Slot1: 2020/01/02
        // 3:4:5", while "game_.state3" has no date and shows "Slot3: ".
        File old = new File(stateDir, "game_2020-01-02_3-4-5.state1");
        old.createNewFile();
        new File(stateDir, "game_.state3").createNewFile();
        // A 320-wide image is saved for slot 1 only, so slot 2's thumbnail must have another
        // width.
        saves.saveStateImage("game.bin", Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565), 1);
        start(rom, true, "NORMAL");
        RecyclerView list = slots(R.id.item_playing_menu_save, "save");
        assertEquals(rom, opened.intent.getStringExtra("ROM_FILE_PATH"));
        assertEquals(16, list.getAdapter().getItemCount());
        assertEquals("Slot0(Quick save): ", ((TextView) card(list, 0, R.id.cardArticleTitle)).getText());
        assertEquals("Slot1: 2020/01/02 3:4:5", ((TextView) card(list, 1, R.id.cardArticleTitle)).getText());
        assertEquals(320, thumbnailWidth(list, 1));
        assertNotEquals(320, thumbnailWidth(list, 2));
        assertEquals("Slot3: ", ((TextView) card(list, 3, R.id.cardArticleTitle)).getText());

        // the game is paused behind the slot screen, and the state is written before the toast
        game.pause();
        pick(list, 1);
        assertEquals("State saved", ShadowToast.getTextOfLatestToast());
        // Saving slot 1 replaces the dated file that was there before.
        assertFalse(old.exists());
        assertNotNull(saves.findStateImage("game.bin", 1));
        assertTrue(new File(saves.getSaveFilePath(rom, SaveDataManager.SaveDataType.KEY_STATE_SAVE_DATA, 1))
                .exists());
        game.resume();
    }

    @Test
    public void menuLoadLoadsStoredSlotAndEmptySlotChangesNothing() throws Exception {
        String rom = rom("game.bin", "disc");
        // A stored state named for slot 2; loading it must bring the frame count to at least 500.
        storeState(rom, new File(stateDir, "game_2020-01-02_3-4-5.state2").getPath());
        start(rom, true, "NORMAL");
        pick(slots(R.id.item_playing_menu_load, "load"), 2);
        assertEquals("Slot2 loaded", ShadowToast.getTextOfLatestToast());
        await(() -> frames() >= 500);
        int toasts = ShadowToast.shownToastCount();
        // Slot 3 has no file, so picking it shows no toast and leaves the frame count unchanged.
        pick(slots(R.id.item_playing_menu_load, "load"), 3);
        play(5);
        assertTrue(toasts == ShadowToast.shownToastCount() && frames() >= 500);
    }
}
