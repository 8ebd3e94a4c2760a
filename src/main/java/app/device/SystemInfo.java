/*
 * Reports memory figures from ActivityManager and /proc/meminfo, and CPU usage from /proc/stat.
 * CPU usage is the change between the current /proc/stat line and the sample kept in the static
 * fields, so each getCpuUsage call both reads and replaces that previous sample.
 */
package app.device;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 系统相关信息
 */
public class SystemInfo {
    /**
     * The first sample is compared against zeros, which gives the average since boot.
     */
    public static double cpuUsage;
    public static long lastTotalTime;
    public static long lastIdleTime;
    /**
     * 获取可用内存
     */
    public static String getAvailableMemory(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return Formatter.formatFileSize(context, mi.availMem);
    }

    /**
     * 获取总内存
     */
    public static String getTotalMemory(Context context) {
        String path = "/proc/meminfo";
        String firstLine;
        long totalRam = 0;
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader br = new BufferedReader(fileReader, 8192);
            // The first meminfo line is MemTotal in kB, so "MemTotal: 2048000 kB" gives 2048000 ×
            // 1024 = 2097152000 bytes; an I/O failure leaves 0.
            firstLine = br.readLine().split("\\s+")[1];
            totalRam = Long.valueOf(firstLine) * 1024;
            br.close();
        } catch (IOException e) {
        }
        return Formatter.formatFileSize(context, totalRam);
    }
    /**
     * 获取 CPU 使用率
     */
    public static double getCpuUsage() {
        updateCpuStats();
        return cpuUsage;
    }

    public static void updateCpuStats( ) {
        try {
            // 读取CPU信息
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream("/proc/stat")), 1000);
            String load = reader.readLine();
            reader.close();

            // 解析CPU时间数据
            String[] tokens = load.split(" ");
            long totalTime = Long.parseLong(tokens[2]) + Long.parseLong(tokens[3]) + Long.parseLong(tokens[4]);
            long idleTime = Long.parseLong(tokens[5]);

            // 计算CPU使用率
            cpuUsage = (float) (totalTime - lastTotalTime) * 100f / (float) (totalTime - lastTotalTime + idleTime - lastIdleTime);

            // 更新上一次采样的时间
            lastTotalTime = totalTime;
            lastIdleTime = idleTime;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

}
