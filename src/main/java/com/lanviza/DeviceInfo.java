/*
 * Reads device facts fresh on every call: the processor count from the runtime, total memory from
 * /proc/meminfo, the Android release string, and whether an su binary exists at one of three fixed
 * paths.
 */
package com.lanviza;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Hardware facts sent with a session start.
 */
public class DeviceInfo {
    public int getCpuCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Total memory in kB from /proc/meminfo, 0 when it cannot be read.
     */
    public long getMemorySize() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
            try {
                String line = reader.readLine();
                // The first line of /proc/meminfo is MemTotal, and stripping every non-digit turns
                // "MemTotal: 3809036 kB" into 3809036; a parse failure falls to the catch and
                // gives 0.
                return line == null ? 0 : Long.parseLong(line.replaceAll("[^0-9]", ""));
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public boolean isRooted() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
