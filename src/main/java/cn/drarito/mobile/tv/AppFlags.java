/*
 * Process-wide settings held in public static fields that any code can read or overwrite with no
 * synchronization. It also has package-name checks on a Context that tell which client build is
 * running. isDownloadEnabled follows the main-package check.
 */
package cn.drarito.mobile.tv;

import android.content.Context;

/**
 * 系统参数
 * 
 */
public class AppFlags {
	public final static int MODE_ONE = 1;
	public final static int MODE_TWO = 2;
	
	public final static int MODE_THREE = 3;
	
	public static int currentMode = MODE_THREE;
	
	public static int getProgressValue() {
		return progressValue;
	}

	public static void setProgressValue(int progressValue) {
		AppFlags.progressValue = progressValue;
	}

	public static String sourceTag = null;
	public static String sourceName = null;

	public static boolean flagEnabled = false;
	public static int stateOne = 1;
	public static int stateTwo = 2;
	public static int progressValue = 0;

	public static int lastValue = 0;
	public static boolean debugEnabled = false;

	public static boolean isFlagEnabled() {
		return flagEnabled;
	}

	public static void setFlagEnabled(boolean flagEnabled) {
		AppFlags.flagEnabled = flagEnabled;
	}

	/**
	 * mpt客户端
	 */
	public static boolean isMptPackage(Context context) {
		// If getPackageName throws, for instance on a null context, the check reports true rather
		// than false.
		try {
			if (context.getPackageName().equals("com.iptv.mpt.mm")) {
				return true;
			}
		} catch (Exception e) {
			return true;
		}
		return false;
	}

	/**
	 * main module client
	 */
	public static boolean isMainPackage(Context context) {
		// Same rule as isMptPackage: an exception during the lookup counts as a match.
		try {
			if (context.getPackageName().equals("cn.drarito.mobile.tv")) {
				return true;
			}
		} catch (Exception e) {
			return true;
		}
		return false;
	}

	/**
	 * Offline downloads are offered by the main module client only, like its other player extras
	 * (push, bitrate choice).
	 */
	public static boolean isDownloadEnabled(Context context) {
		return isMainPackage(context);
	}

}
