/*
 * Finds the removable card in two ways: the CID comes from the kernel's sysfs MMC entries, and the
 * mount root from the app's external files directories.
 */
package com.elvonia.core.storage;

import android.os.Environment;

import com.elvonia.core.CoreApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The removable SD card: its CID (chip id) and where it is mounted.
 */
public class SdCardInfo {

    /**
     * CID of the card whose sysfs type is "SD" (/sys/class/mmc_host/mmcN/mmcN:xxxx/cid), or "".
     */
    public static String getCid() {
        File[] hosts = new File("/sys/class/mmc_host").listFiles();
        if (hosts != null) {
            for (File host : hosts) {
                File[] cards = host.listFiles();
                if (cards == null) continue;
                for (File card : cards) {
                    // readLine returns "" for a missing or unreadable file, so entries without a
                    // type are skipped; the first SD card found wins.
                    if ("SD".equals(readLine(new File(card, "type")))) {
                        return readLine(new File(card, "cid"));
                    }
                }
            }
        }
        return "";
    }

    /**
     * Root of the removable card under "externalSdCard", if one is mounted.
     */
    public static Map<String, File> getExternalLocations() {
        Map<String, File> locations = new HashMap<String, File>();
        // Entries can be null for volumes that are not available, hence the null check.
        for (File dir : CoreApplication.getAppContext().getExternalFilesDirs(null)) {
            // dir is <card root>/Android/data/<package>/files
            if (dir != null && Environment.isExternalStorageRemovable(dir)
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                String path = dir.getAbsolutePath();
                int cut = path.indexOf("/Android/");
                // Cutting at "/Android/" turns "/storage/card/Android/data/p/files" into
                // "/storage/card"; with several removable cards, the last one keeps the key.
                locations.put("externalSdCard", cut > 0 ? new File(path.substring(0, cut)) : dir);
            }
        }
        return locations;
    }

    private static String readLine(File file) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line = reader.readLine();
                return line == null ? "" : line.trim();
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // Errors count as an empty line, so callers need no exception handling.
            return "";
        }
    }
}
