/*
 * Reads the total and free byte counts of the data partition through a fresh StatFs on each call,
 * so the values are current.
 */
package com.elvonia.core.storage;

import android.os.Environment;
import android.os.StatFs;

/**
 * Size of the internal (data) partition, in bytes.
 */
public class MemoryInfo {

    public static long getTotalInternalMemory() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    public static long getAvailableInternalMemory() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }
}
