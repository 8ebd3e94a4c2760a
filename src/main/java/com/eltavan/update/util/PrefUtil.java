/*
 * Keeps download and update state in the private preferences file "SHARE" and hands out a device
 * id. Every write opens its own editor and calls commit, so each value is written to disk before
 * the setter returns. The getters fall back to null, false or 0 when nothing is stored yet. reset
 * clears the URL, md5, script flag, target, size, position and file list. It leaves the
 * descriptor, update file and check string as they are.
 */
package com.eltavan.update.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PrefUtil {
    private SharedPreferences prefs;
    
    public static final String _URL = "download_URL";
    public static final String _PACKAGE_DESCRIPTOR = "package_descriptor";
    public static final String _DOWNLOAD_UPDATEFILE = "download_updatefile";
    public static final String _PACKAGE_MD5 = "package_md5";
    public static final String _UPDATE_SCRIPT = "update_script";
    public static final String _TARGET = "download_target";
    public static final String _FILELIST = "download_filelist";
    public static final String _SIZE = "download_size";
    public static final String _DOWNLOAD_POSITION = "download_position";
    public static final String _CHECK_STRING = "check_string";
    
    /**
     * Static, so it is shared by every instance; while it is true, getId returns 1000 whatever id
     * is stored.
     */
    public static Boolean skipIdCheck = true;

    public PrefUtil(Context ctx) {
        prefs = ctx.getSharedPreferences("SHARE", Context.MODE_PRIVATE);
    }
    
    public final void setCheckString(String strCheck){
        saveString(_CHECK_STRING, strCheck);
    }

    public final void setPackageDescriptor(String desc) {
        saveString(_PACKAGE_DESCRIPTOR, desc);
    }
    
    public final void setDownloadUpdatefile (String desc) {
        saveString(_DOWNLOAD_UPDATEFILE, desc);
    }

    public final void setUpdateScript(boolean updatescript) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(_UPDATE_SCRIPT, updatescript);
        editor.commit();
    }

    /**
     * Only the local path of each entry is kept, so two entries with the same local path become
     * one element of the set.
     */
    public final void setFileList(HashMap<String, DownloadFilesInfo> files) {
        HashSet<String> filenames = new HashSet<String>();
        Iterator<DownloadFilesInfo> it = files.values().iterator();
        while (it.hasNext())
            filenames.add(it.next().local);
        // An empty map writes nothing, so a file list saved earlier stays in place rather than
        // being cleared.
        if (filenames.size() > 0) {
            saveStringSet(_FILELIST, filenames);
        }
    }

    public final void setDownloadSize(long size) {
        saveLong(_SIZE, size);
    }

    public final void setDownloadPosition(long size) {
        saveLong(_DOWNLOAD_POSITION, size);
    }

    public final int getId() {
        // 1001 is the default and means no id has been stored yet; a stored id is always 0 to 999,
        // so this block runs at most once.
        if (prefs.getInt("ID", 1001) == 1001) {
            // Math.random() is below 1.0, so scaling by 1000 and truncating gives 0 to 999; for
            // example 0.4567 becomes 456.
            int id = (int) (Math.random() * 1000);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("ID", id);
            editor.commit();
        }
        
        if (skipIdCheck)
            return 1000;
        return prefs.getInt("ID", 0);
    }
 
    public final String getPackageDescriptor() {
        return prefs.getString(_PACKAGE_DESCRIPTOR, null);
    }
    
    public final String getDownloadUpdatefile() {
        return prefs.getString(_DOWNLOAD_UPDATEFILE, null);
    }

    public final boolean isUpdateScript() {
        return prefs.getBoolean(_UPDATE_SCRIPT, false);
    }

    public final Set<String> getFileList() {
        // Returns null when no list was ever saved or after reset has removed it.
        return prefs.getStringSet(_FILELIST, null);
    }

    public final synchronized long getDownloadSize() {
        return prefs.getLong(_SIZE, 0);
    }

    public final long getDownloadPosition() {
        return prefs.getLong(_DOWNLOAD_POSITION, 0);
    }

    /**
     * Strings and numbers are overwritten with empty or zero values rather than removed, so later
     * getters return "" or 0, not their null defaults.
     */
    public final void reset() {
        saveString(_URL, "");
        saveString(_PACKAGE_MD5, "");
        setUpdateScript(false);

        saveString(_URL, "");
        saveString(_TARGET, "");
        setDownloadSize(0);
        setDownloadPosition(0);
        // Under the Android SharedPreferences contract, putting a null set removes the key, so
        // getFileList returns null afterwards.
        saveStringSet(_FILELIST, null);
    }

    /**
     * Each helper commits its own editor, so reset does several separate blocking writes, one per
     * key, rather than one batch.
     */
    private void saveString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
    
    private void saveStringSet(String key, Set<String> values) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(key, values);
        editor.commit();
    }
    
    private void saveLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }
}
