package com.valranex.utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Decodes ECM files (CD images with the rebuildable EDC/ECC of their sectors left out) back into
 * the image.
 * <pre>
 * "ECM\0", then records: a type (low 2 bits of the first byte) and a count-1 (bits 2-6 of the
 * first byte, then 7 bits from each following byte while bit 7 is set); a count-1 of 0xFFFFFFFF
 * ends the records, then the EDC of the whole output follows (4 bytes, little endian).
 *   type 0: count raw bytes
 *   type 1: count mode 1 sectors of 3 address bytes + 0x800 data (written as 0x930 bytes)
 *   type 2: count mode 2 form 1 sectors of 4 subheader bytes + 0x800 data (written as 0x920 bytes)
 *   type 3: count mode 2 form 2 sectors of 4 subheader bytes + 0x914 data (written as 0x920 bytes)
 * </pre>
 */
public class UnEcm {

    private static final int[] EDC_LUT = new int[256];
    private static final int[] ECC_F_LUT = new int[256];
    private static final int[] ECC_B_LUT = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int j = (i << 1) ^ ((i & 0x80) != 0 ? 0x11D : 0);
            ECC_F_LUT[i] = j;
            ECC_B_LUT[i ^ j] = i;
            int edc = i;
            for (j = 0; j < 8; j++)
                edc = (edc >>> 1) ^ ((edc & 1) != 0 ? 0xD8018001 : 0);
            EDC_LUT[i] = edc;
        }
    }

    /**
     * Decodes input into output. A bad file leaves no output.
     *
     * @return 0 on success, 1 on a bad or unreadable file
     */
    public static int dec(String input, String output) {
        File outFile = new File(output);
        int result = 1;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(input)));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile))) {
            result = decode(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (result != 0)
            outFile.delete();
        return result;
    }

    private static int decode(DataInputStream in, OutputStream out) throws IOException {
        byte[] sector = new byte[0x930];
        in.readFully(sector, 0, 4);
        if (sector[0] != 'E' || sector[1] != 'C' || sector[2] != 'M' || sector[3] != 0)
            return 1;
        int edc = 0;
        for (;;) {
            int c = in.readUnsignedByte();
            int type = c & 3;
            long count = (c >> 2) & 0x1F;
            for (int bits = 5; (c & 0x80) != 0; bits += 7) {
                if (bits > 31)
                    return 1;
                c = in.readUnsignedByte();
                count |= (long) (c & 0x7F) << bits;
            }
            if (count == 0xFFFFFFFFL)
                break;
            if (++count >= 0x80000000L)
                return 1;
            if (type == 0) {
                while (count > 0) {
                    int n = (int) Math.min(count, sector.length);
                    in.readFully(sector, 0, n);
                    edc = edc(edc, sector, 0, n);
                    out.write(sector, 0, n);
                    count -= n;
                }
                continue;
            }
            for (; count > 0; count--) {
                if (type == 1) {
                    in.readFully(sector, 0x0C, 3);
                    in.readFully(sector, 0x10, 0x800);
                } else {
                    in.readFully(sector, 0x14, type == 2 ? 0x804 : 0x918);
                }
                rebuildSector(sector, type);
                int offset = type == 1 ? 0 : 0x10;
                edc = edc(edc, sector, offset, 0x930 - offset);
                out.write(sector, offset, 0x930 - offset);
            }
        }
        in.readFully(sector, 0, 4);
        int stored = (sector[0] & 0xFF) | (sector[1] & 0xFF) << 8 | (sector[2] & 0xFF) << 16 | (sector[3] & 0xFF) << 24;
        return stored == edc ? 0 : 1;
    }

    /** Fills in sync, header, subheader copy, EDC and ECC around the data read into sector. */
    private static void rebuildSector(byte[] sector, int type) {
        sector[0] = 0;
        Arrays.fill(sector, 1, 11, (byte) 0xFF);
        sector[11] = 0;
        if (type == 1) {
            sector[0x0F] = 1;
            putEdc(sector, 0x00, 0x810, 0x810);
            Arrays.fill(sector, 0x814, 0x81C, (byte) 0);
        } else {
            // the mode 2 sector keeps no address: ECC is computed over a zeroed header
            Arrays.fill(sector, 0x0C, 0x10, (byte) 0);
            System.arraycopy(sector, 0x14, sector, 0x10, 4);
            if (type == 3) {
                putEdc(sector, 0x10, 0x91C, 0x92C);
                return;
            }
            putEdc(sector, 0x10, 0x808, 0x818);
        }
        ecc(sector, 86, 24, 2, 86, 0x81C);  // P
        ecc(sector, 52, 43, 86, 88, 0x8C8); // Q
    }

    private static int edc(int edc, byte[] src, int offset, int length) {
        for (int i = offset; i < offset + length; i++)
            edc = (edc >>> 8) ^ EDC_LUT[(edc ^ src[i]) & 0xFF];
        return edc;
    }

    private static void putEdc(byte[] sector, int offset, int length, int at) {
        int edc = edc(0, sector, offset, length);
        for (int i = 0; i < 4; i++)
            sector[at + i] = (byte) (edc >>> (8 * i));
    }

    /** Reed-Solomon parity over the sector from its header (0x0C) on, written at dest. */
    private static void ecc(byte[] sector, int majorCount, int minorCount, int majorMult, int minorInc, int dest) {
        int size = majorCount * minorCount;
        for (int major = 0; major < majorCount; major++) {
            int index = (major >> 1) * majorMult + (major & 1);
            int a = 0;
            int b = 0;
            for (int minor = 0; minor < minorCount; minor++) {
                int value = sector[0x0C + index] & 0xFF;
                index += minorInc;
                if (index >= size)
                    index -= size;
                a = ECC_F_LUT[a ^ value];
                b ^= value;
            }
            a = ECC_B_LUT[ECC_F_LUT[a] ^ b];
            sector[dest + major] = (byte) a;
            sector[dest + major + majorCount] = (byte) (a ^ b);
        }
    }
}
