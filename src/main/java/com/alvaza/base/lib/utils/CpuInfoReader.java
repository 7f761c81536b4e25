package com.alvaza.base.lib.utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Tells the CPU family from the ABIs the system reports, falling back to /proc/cpuinfo
 */
public class CpuInfoReader {
    private static String cpuInfo;

    public static String readCpuAllInfo() {
        if (cpuInfo == null) {
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
            } catch (IOException e) {
                LogUtil.e("CpuInfoReader", "cpuinfo unreadable: " + e.getMessage());
            }
            cpuInfo = sb.toString();
        }
        return cpuInfo;
    }

    public static boolean isX86CPU() {
        if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
            return Build.SUPPORTED_ABIS[0].startsWith("x86");
        }
        String info = readCpuAllInfo().toLowerCase(Locale.US);
        return info.contains("intel") || info.contains("amd");
    }
}
