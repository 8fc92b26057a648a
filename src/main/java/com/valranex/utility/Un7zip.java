package com.valranex.utility;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Extracts 7z archives.
 */
public class Un7zip {

    /**
     * Extracts every entry of the archive into dstDir, keeping its folders. Entries that would
     * land outside dstDir are skipped.
     *
     * @return 0 on success, 1 when the archive can't be read or a file can't be written
     */
    public static int un7zip(String archive, String dstDir) {
        File root = new File(dstDir);
        byte[] buffer = new byte[64 * 1024];
        try (SevenZFile sevenZ = new SevenZFile(new File(archive))) {
            String rootPath = root.getCanonicalPath() + File.separator;
            for (SevenZArchiveEntry entry = sevenZ.getNextEntry(); entry != null; entry = sevenZ.getNextEntry()) {
                File target = new File(root, entry.getName());
                if (!target.getCanonicalPath().startsWith(rootPath))
                    continue;
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = sevenZ.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                }
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
    }
}
