/*
 * Installs an OTA package either through the helper library's installPackage when the file lies
 * under /cache, or by writing a recovery command that points at /udisk and then starting the
 * helper's upgrade. Path helpers classify storage prefixes, and the support checks return false.
 */
package app.upgrade;

import android.content.Context;

import com.eltavan.update.OtaUpgradeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import upgrade.UpgradeLog;
import util.StringUtils;

public class OtaInstaller {
	public static final String TAG = "itvUpgrade";
	public Context context;
	
	// sdcard
	public static final String SDCARD_PATH = "/sdcard";
	public static final String MNT_SD_PREFIX = "/mnt/sd";
	public static final String STORAGE_SD_PREFIX = "/storage/sd";
	public static final String STORAGE_EXTERNAL_SD_PREFIX = "/storage/external_storage/sd";
	public static final String SDCARD_EXTERNAL_PATH = "/sdcard/external_sdcard";
	public static final String STORAGE_EXTERNAL_SDCARD_PATH = "/storage/external_storage/sdcard";

	public OtaUpgradeUtils otaUtils = null;
	public static final int LEVEL_15 = 15;
	public static final int LEVEL_16 = 16;
	public static final int LEVEL_17 = 17;

	public OtaInstaller(Context context) {
		this.context = context;
		otaUtils = new OtaUpgradeUtils(context);
	}
	
	/**
	 * True for paths under the external sdcard mount, e.g. /storage/external_storage/sdcard/a.zip.
	 */
	public static boolean isExternalSdcardPath(String filePath) {
		if (filePath.startsWith(STORAGE_EXTERNAL_SDCARD_PATH)) {
			return true;
		}
		return false;
	}
	
	public static boolean isExternalSdPath(String filePath) {
		// Excludes the sdcard mount that shares the prefix: /storage/external_storage/sdb1/a.zip
		// gives true, /storage/external_storage/sdcard/a.zip gives false.
		if (filePath.startsWith(STORAGE_EXTERNAL_SD_PREFIX) && !filePath.contains("sdcard")) {
			return true;
		}
		return false;
	}
	
    /**
     * Returns true only when status stays 1; an IOException while creating the file sets it to 2
     * and a write error sets it to 3.
     */
    public final boolean writeRecoveryCommand(String fName) {
        int status = 1;
        
        File RecoveryFile = new File("/cache" + File.separator + "recovery" + File.separator + "command");
           
        /********* 1 建立cache/recovery目录 ***************/
            try {
                File  dirFile  =  RecoveryFile.getParentFile();   
               if(!dirFile.exists())
               {
            	   dirFile.mkdirs();	
            	}
               if (!RecoveryFile.exists()) {
            		RecoveryFile.createNewFile();
            	}
        	 
            } catch (IOException e) {
                e.printStackTrace();
                status = 2;
            }
            
            if(status == 1)
            {
            	String command = "";
                
                // For fName update.zip and a default locale of en_US the file holds
                // "--update_package=/udisk/update.zip" and "--locale=en_US" on two lines; the
                // stream overwrites any earlier command.
                command = command + "--update_package=" +  "/udisk" +File.separator;
                command = command + fName;
                command = command + "\n--locale=" + Locale.getDefault().toString();
							
				UpgradeLog.info(TAG, command);
				
				FileOutputStream output = null;
				
				try {
					output = new FileOutputStream(RecoveryFile);
		            output.write(command.getBytes());
		
				} catch (IOException e) {
					e.printStackTrace();
					status = 3;
				}
				finally {
		          	try {
		          		if(output != null) output.close();
		          	} catch (IOException e) {
		          		e.printStackTrace();
		          	}
				}
		}
  	    if(status == 1)
  	    	return true;
  	    else 
  		    return false;
   }
	
    public void installOta(File file) throws Exception {
    	
    	if (file == null) {
    		throw new Exception("upgrade fail!  OTA file is null");
    	}
    	
    	String filePath= file.getPath();
		// Packages already under /cache go straight to the helper; others need a recovery command
		// naming the same file under /udisk.
		if (!StringUtils.isNullOrEmpty(filePath) && filePath.startsWith("/cache")) {
			OtaUpgradeUtils.installPackage(context, file);
		} else {
	    	
	    	String fName = file.getName();
	    	if (StringUtils.isNullOrEmpty(fName)) {
	    		throw new Exception("upgrade fail!  OTA file name is null");
	    	}
	    	
	    	if(this.writeRecoveryCommand(fName) ){
	    		// Battery registration precedes the upgrade call, which receives the /udisk path
	    		// matching the written command.
	    		otaUtils.registerBattery();
			    otaUtils.upgrade(new File("/udisk" + File.separator + fName), null, 2);
				
			} else {
				throw new Exception("upgrade fail!  OTA script file created fail");
			}
		}
    }

	/**
	 * Both support checks return false for every input.
	 */
	public static boolean isUpgradeSupportedFor(String tvType) {
		return false;
	}

	/**
	 * 当前manufacturer是否支持对应的ota升级
	 */
	public static boolean isUpgradeSupported() {
		return false;
	}
}
