package com.valranex.utility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Processor features, by which the native core build is chosen.
 */
public class CpuFeatures {

    /**
     * True when the processor has NEON (SIMD): every 64-bit ARM processor has it; otherwise the
     * "Features" line of /proc/cpuinfo must name "neon" (ARMv7) or "asimd" (ARMv8).
     */
    public static boolean isSupportNeon() {
        String arch = System.getProperty("os.arch", "");
        if (arch.equals("aarch64") || arch.equals("arm64"))
            return true;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0 || !line.substring(0, colon).trim().equalsIgnoreCase("Features"))
                    continue;
                List<String> features = Arrays.asList(line.substring(colon + 1).trim().split("\\s+"));
                if (features.contains("neon") || features.contains("asimd"))
                    return true;
            }
        } catch (IOException e) {
            // no cpuinfo: no NEON
        }
        return false;
    }
}
