/*
 * Runs FileDecActivity on 7z archives and ECM images built inside each test, then checks the files
 * written beside the input, the ROM list kept by SaveDataManager and what the closing dialog does.
 * extract opens the screen, presses its button and polls the main looper until a question dialog
 * or an error toast appears; answer then presses a dialog button. The ECM helpers build full CD
 * sectors with their EDC and Reed-Solomon parity, so the decoder must rebuild them from the
 * stripped data an ECM file holds.
 */
package com.valranex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.support.v7.app.AlertDialog;

import com.matsuemulator.psxlite.R;
import com.valranex.main.RomEntry;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class FileDecActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        // A fixed seed gives the same bytes on every run.
        new Random(seed).nextBytes(b);
        return b;
    }

    /** Opens the screen for the file, presses the button and waits for the worker's outcome. */
    private Activity extract(File file) throws Exception {
        Activity activity = Robolectric.buildActivity(FileDecActivity.class,
                new Intent().putExtra("FILE", file.getPath())).setup().get();
        activity.findViewById(R.id.button_user_select).performClick();
        // Polls up to 20 seconds, 20 ms apart, because the work runs off the main thread; an
        // AlertDialog marks success and a toast marks failure.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog || ShadowToast.getLatestToast() != null)
                break;
        }
        return activity;
    }

    private List<String> roms(Activity activity) throws Exception {
        List<String> paths = new ArrayList<>();
        for (RomEntry e : new SaveDataManager(activity).getRomList())
            paths.add(e.getPath());
        return paths;
    }

    private void answer(Activity activity, int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both dialog buttons finish with RESULT_OK and NEW_FILE_ADDED; only what happens to the
        // input file differs between them.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("NEW_FILE_ADDED", false));
    }

    @Test
    public void sevenZipIsExtractedImagesAtAnyDepthRegisteredAndYesDeletesArchive() throws Exception {
        File archive = tmp.newFile("game.7z");
        byte[] bin = bytes(3000, 1), cue = "FILE \"b.bin\" BINARY\n".getBytes();
        try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
            String[] names = {"disc/a.cue", "disc/deep/b.bin", "readme.txt"};
            byte[][] data = {cue, bin, "hi".getBytes()};
            for (int i = 0; i < names.length; i++) {
                out.putArchiveEntry(out.createArchiveEntry(new File("x"), names[i]));
                out.write(data[i]);
                out.closeArchiveEntry();
            }
        }
        // The archive is listed first so the test can check that the extracted images take its
        // place.
        new SaveDataManager(RuntimeEnvironment.getApplication()).addRom(archive);

        Activity activity = extract(archive);
        // portrait phone: the small native ad, 80 dp high
        assertEquals(Math.round(80 * activity.getResources().getDisplayMetrics().density),
                ((ViewGroup) activity.findViewById(R.id.topLinearLayout)).getChildAt(4).getHeight());
        // Output goes to a folder beside the archive, named after it without its extension.
        File dir = new File(tmp.getRoot(), "game");
        assertArrayEquals(bin, Files.readAllBytes(new File(dir, "disc/deep/b.bin").toPath()));
        assertArrayEquals(cue, Files.readAllBytes(new File(dir, "disc/a.cue").toPath()));
        assertTrue(new File(dir, "readme.txt").exists());
        answer(activity, AlertDialog.BUTTON_POSITIVE);

        assertFalse(archive.exists());
        // Only the disc images are listed, at their depth in the folder; readme.txt is extracted
        // but not registered, and the archive's own entry is gone.
        assertEquals(Arrays.asList(new File(dir, "disc/a.cue").getCanonicalPath(),
                new File(dir, "disc/deep/b.bin").getCanonicalPath()), roms(activity));
    }

    // ECM: raw bytes and mode 1 / mode 2 form 1 / form 2 sectors built here, EDC/ECC without tables

    private static int edc(int crc, byte[] b, int off, int len) {
        // Bitwise reflected CRC: each byte is XORed into the low bits, then shifted out one bit at
        // a time, folding in 0xD8018001 whenever the dropped bit is 1.
        for (int i = off; i < off + len; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++)
                crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xD8018001 : 0);
        }
        return crc;
    }

    private static void putLe(byte[] b, int at, int v) {
        // Least significant byte first: 0x12345678 is stored as 78 56 34 12.
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >>> (8 * i));
    }

    /**
     * Multiplies by the generator in GF(2^8) reduced by 0x11D; e.g. 0x80 gives (0x100 ^ 0x11D) &
     * 0xFF = 0x1D.
     */
    private static int times2(int x) { return ((x << 1) ^ ((x & 0x80) != 0 ? 0x11D : 0)) & 0xFF; }

    /** RS parity of ECMA-130 (P: 86x24, Q: 52x43): sum s = 0 and sum a^(n-1-i) s = 0 over each vector. */
    private static void parity(byte[] s, int majors, int minors, int mult, int inc, int dest) {
        for (int major = 0; major < majors; major++) {
            // Vectors run over 16-bit words: majors 2k and 2k+1 take the two bytes of word k times
            // mult, e.g. for Q (mult 86) majors 0, 1, 2, 3 start at 0, 1, 86, 87.
            int index = (major >> 1) * mult + (major & 1), s0 = 0, s1 = 0;
            for (int minor = 0; minor < minors; minor++) {
                int v = s[0x0C + index] & 0xFF;
                // The walk wraps over majors*minors bytes from 0x0C: 86*24 = 2064 for P, ending at
                // 0x81C where P is written, and 52*43 = 2236 for Q, ending at 0x8C8, so Q reads
                // P's output and must be computed after it.
                index = (index + inc) % (majors * minors);
                s0 ^= v;
                // s0 is the plain XOR sum of the vector, s1 its Horner sum in powers of the
                // generator.
                s1 = times2(s1) ^ v;
            }
            // Two more doublings move s1 past the two parity places at the end of the vector.
            s1 = times2(times2(s1));
            int p0 = 0;
            while ((p0 ^ times2(p0)) != (s0 ^ s1)) p0++;
            s[dest + major] = (byte) p0;
            // The second parity byte makes the XOR sum of the whole vector zero.
            s[dest + major + majors] = (byte) (p0 ^ s0);
        }
    }

    /** A full 2352-byte sector: mode 1 (type 1) or mode 2 form 1/2 (type 2/3, header zero). */
    private static byte[] sector(int type, int seed) {
        byte[] s = new byte[0x930];
        // Sync pattern: bytes 0 and 11 stay zero, bytes 1 to 10 are 0xFF.
        Arrays.fill(s, 1, 11, (byte) 0xFF);
        byte[] d = bytes(0x930, seed);
        if (type == 1) {
            // Mode 1: three address bytes, mode byte 1, 2048 data bytes, then the EDC over
            // everything before 0x810.
            System.arraycopy(d, 0, s, 0x0C, 3);
            s[0x0F] = 1;
            System.arraycopy(d, 3, s, 0x10, 0x800);
            putLe(s, 0x810, edc(0, s, 0, 0x810));
        } else {
            // Mode 2: the four-byte subheader is written twice, then 2048 (form 1) or 2324 (form
            // 2) data bytes; 0x18 + 0x914 ends at 0x92C, where form 2's EDC goes.
            System.arraycopy(d, 0, s, 0x10, 4);
            System.arraycopy(d, 0, s, 0x14, 4);
            System.arraycopy(d, 4, s, 0x18, type == 2 ? 0x800 : 0x914);
            // Form 2 carries no parity, so it returns before the ECC steps.
            if (type == 3) { putLe(s, 0x92C, edc(0, s, 0x10, 0x91C)); return s; }
            putLe(s, 0x818, edc(0, s, 0x10, 0x808));
        }
        parity(s, 86, 24, 2, 86, 0x81C);
        parity(s, 52, 43, 86, 88, 0x8C8);
        return s;
    }

    private static void record(ByteArrayOutputStream ecm, int type, long count) {
        // Stores count - 1: the first byte holds the type in bits 0-1, five count bits in bits 2-6
        // and a continue flag, then 7 bits per byte; e.g. 200 raw bytes give 199, written as 0x9C
        // then 0x06.
        count--;
        ecm.write((int) ((count >= 32 ? 0x80 : 0) | ((count & 31) << 2) | type));
        for (count >>>= 5; count != 0; count >>>= 7)
            ecm.write((int) ((count >= 128 ? 0x80 : 0) | (count & 127)));
    }

    /** Writes name.ecm and returns the image it encodes. */
    private File ecm(String name, byte[][] imageOut, boolean corrupt) throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream(), ecm = new ByteArrayOutputStream();
        ecm.write("ECM\0".getBytes());
        byte[] raw = bytes(200, 9);
        record(ecm, 0, raw.length);
        ecm.write(raw);
        image.write(raw);
        int[] types = {1, 1, 2, 3};
        for (int i = 0; i < types.length; i++) {
            // A record header only where the type changes: one for both mode 1 sectors (count 2),
            // then one each for form 1 and form 2.
            if (i == 0 || types[i] != types[i - 1])
                record(ecm, types[i], types[i] == 1 ? 2 : 1);
            byte[] s = sector(types[i], i);
            if (types[i] == 1) {
                // The ECM file keeps only what cannot be rebuilt: address and data for mode 1,
                // second subheader copy and data for mode 2; the image gets the whole 2352-byte
                // mode 1 sector and a mode 2 sector's 2336 bytes from 0x10.
                ecm.write(s, 0x0C, 3);
                ecm.write(s, 0x10, 0x800);
            } else {
                ecm.write(s, 0x14, types[i] == 2 ? 0x804 : 0x918);
            }
            image.write(s, types[i] == 1 ? 0 : 0x10, types[i] == 1 ? 0x930 : 0x920);
        }
        // count - 1 of 0xFFFFFFFF is the end marker that closes the records.
        record(ecm, 0, 0x100000000L);
        byte[] img = image.toByteArray(), trailer = new byte[4];
        // The trailer is the EDC of the whole decoded image; corrupt flips its low bit so the
        // decoder's check fails.
        putLe(trailer, 0, edc(0, img, 0, img.length) ^ (corrupt ? 1 : 0));
        ecm.write(trailer);
        imageOut[0] = img;
        File file = tmp.newFile(name);
        Files.write(file.toPath(), ecm.toByteArray());
        return file;
    }

    @Test
    public void ecmIsDecodedToTheImageRegisteredAndNoKeepsArchive() throws Exception {
        byte[][] image = new byte[1][];
        File file = ecm("game.bin.ecm", image, false);

        Activity activity = extract(file);
        File bin = new File(tmp.getRoot(), "game.bin");
        // The output takes the ECM file's name without .ecm, in the same folder.
        assertArrayEquals(image[0], Files.readAllBytes(bin.toPath()));
        answer(activity, AlertDialog.BUTTON_NEGATIVE);

        // The negative answer keeps the .ecm file, while the decoded image is still registered.
        assertTrue(file.exists());
        assertEquals(Arrays.asList(bin.getCanonicalPath()), roms(activity));
    }

    @Test
    public void brokenEcmShowsErrorAndRegistersNothing() throws Exception {
        File file = ecm("bad.bin.ecm", new byte[1][], true);

        Activity activity = extract(file);
        assertEquals(activity.getString(R.string.string_unzip_error_message), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(roms(activity).isEmpty());
        // A failed decode leaves no output file behind.
        assertFalse(new File(tmp.getRoot(), "bad.bin").exists());
    }
}
