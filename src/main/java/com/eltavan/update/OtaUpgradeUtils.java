package com.eltavan.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.RecoverySystem;

import java.io.File;
import java.io.IOException;

/**
 * Installs a system update package through recovery. A package under /cache goes to
 * RecoverySystem; for a package elsewhere the caller writes /cache/recovery/command itself and
 * upgrade() restarts the device into recovery, which runs that command.
 */
public class OtaUpgradeUtils {

    /** Receives the upgrade's progress; restarting into recovery reports none. */
    public interface ProgressListener {
    }

    public Context context;
    /** Battery level in percent, -1 until registerBattery has seen the first battery broadcast. */
    public int batteryLevel = -1;

    public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        }
    };

    public OtaUpgradeUtils(Context context) {
        this.context = context;
    }

    /**
     * Restarts into recovery to install the package; needs the REBOOT permission.
     */
    public static void installPackage(Context context, File packageFile) throws IOException {
        RecoverySystem.installPackage(context, packageFile);
    }

    /**
     * Keeps batteryLevel up to date from the battery broadcasts.
     */
    public void registerBattery() {
        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Restarts into recovery, which installs packageFile as the command file written before
     * names it.
     *
     * @param listener may be null
     * @param type     2: the command file is already written
     */
    public void upgrade(File packageFile, ProgressListener listener, int type) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        powerManager.reboot("recovery");
    }
}
