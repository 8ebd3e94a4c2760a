package cn.drarito.framework.base.util;

import android.os.Environment;
import android.os.StatFs;

import java.util.Locale;

/**
 * Free storage and size texts.
 */
public class StorageQueryUtil {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Free space of the external storage, as a size text with base 1000 (see getUnit).
     */
    public static String queryFreeSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return getUnit(stat.getAvailableBytes(), 1000);
    }

    /**
     * Size text of a byte count, dividing by base per unit step.
     * Example with base 1000: 500 gives "500B", 1500000 gives "1.50MB".
     */
    public static String getUnit(float size, float base) {
        int unit = 0;
        while (size >= base && unit < UNITS.length - 1) {
            size /= base;
            unit++;
        }
        if (unit == 0) {
            return String.format(Locale.ENGLISH, "%dB", (long) size);
        }
        return String.format(Locale.ENGLISH, "%.2f%s", size, UNITS[unit]);
    }

    /**
     * Same as getUnit(float, float) for a long byte count.
     */
    public static String getUnit(long size, float base) {
        return getUnit((float) size, base);
    }
}
