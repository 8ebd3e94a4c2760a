/*
 * Static helpers for device state: classifying the active network, resolving a device model string
 * and checking whether external storage is mounted. getPropname reads an optional properties file
 * under the system root. When that file names a system property, the property is read by
 * reflection on android.os.SystemProperties through the try helpers, which turn lookup failures
 * into null.
 */
package cn.drarito.update.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Properties;

public class SystemUtil {

	public enum NetworkType{
		OFFLINEMULTI,
		LINECONNECTED,
		WIFICONNECTED,
		MOBILE, 
		DISCONNECTED, 
		UNKNOWN;
		public static NetworkType[] getAll(){
			return new NetworkType[]{OFFLINEMULTI,LINECONNECTED,WIFICONNECTED,MOBILE,DISCONNECTED,UNKNOWN};
		}
	}
	
	/**
	 * A null active network means DISCONNECTED; ethernet and Wi-Fi map to their own values, and
	 * any other type, such as Bluetooth or VPN, counts as MOBILE. OFFLINEMULTI and UNKNOWN are
	 * never returned here.
	 */
	public static NetworkType getNetType(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conn.getActiveNetworkInfo();
		NetworkType result = NetworkType.DISCONNECTED;
		if (networkInfo != null) {
			if(ConnectivityManager.TYPE_ETHERNET == networkInfo.getType()){
				result = NetworkType.LINECONNECTED;
			}else if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
				result = NetworkType.WIFICONNECTED;
			} else {
				result = NetworkType.MOBILE;
			}
		}
        return result;
	}
	
	/**
	 * 是否有网络可用(wifi/3G/线上)
	 */
	public static boolean isNetAvailable(Context context) {
		if (getNetType(context) != NetworkType.DISCONNECTED) {
			return true;
		}
		return false;
	}
	
	/**
	 * The config key propname holds the name of a system property, not the model itself, and the
	 * returned string is that property's value, which is not replaced by Build.MODEL even when
	 * unset. Only a missing file, a missing key or an empty value falls back to Build.MODEL.
	 */
	public static String getPropname()
	{
	    String propname = null;
	    // read propname from config file
        Dictionary prop = readConfigFromSysEtc();
        if (prop != null)
        {
            try
            {
                Object obj = prop.get("propname");
                if (obj != null)
                {
                    propname = (String) obj;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e("itvapp", "mp-->device model error(get from etc config) : " + e.getMessage());
                propname = null;
            }
        }
        
        
        if (TextUtils.isEmpty(propname))
        {
        	propname = Build.MODEL;
            Log.i("itvapp", "mp-->device model(get from android.os.Build) : " + propname);
            return propname;
        }
        else
        {
            String prop_value = getSystemProperty(propname);
            Log.i("itvapp", "mp-->device model(get from etc config) : " + propname + ":" + prop_value);
            return prop_value;
        }
	}
	
	/**
	 * A missing class leaves clazz null; tryGetMethod then fails inside its catch and returns
	 * null, and tryInvoke on a null method returns null too, so the caller gets null.
	 */
	private static String getSystemProperty(String property){
        Class clazz = SystemUtil.tryClassForName("android.os.SystemProperties");
        Method get = SystemUtil.tryGetMethod(clazz, "get", String.class);

        return SystemUtil.tryInvoke(get, null, property);
	}
	
    /**
     * Returns null when the file can't be opened, but returns a Properties object, possibly partly
     * filled, when load fails midway, because that object is created before load.
     */
    public static Properties readConfigFromSysEtc()
    {
        Properties properties = null;
        FileInputStream sysInputStream = null;
        try
        {
            final File root = Environment.getRootDirectory();
            // Despite its leading slash, the child path still resolves under the root directory,
            // since File joins parent and child.
            final File custom = new File(root, "/etc/itv_stb_config.properties");

            sysInputStream = new FileInputStream(custom);
            properties = new Properties();
            properties.load(sysInputStream);
        }
        catch (FileNotFoundException e)
        {
        }
        catch (IOException e)
        {
        }
        finally
        {
            if (sysInputStream != null)
            {
                try
                {
                    sysInputStream.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        return properties;
    }
  
	private static Class<?> tryClassForName(String className) {
	    try {
	        return Class.forName(className);    
	    } catch (ClassNotFoundException e) {
	        return null;
	    }
	}
	
	private static Method tryGetMethod(Class<?> cls, String methodName, Class<?>... params) {
	    try {
	        return cls.getDeclaredMethod(methodName, params);
	    } catch (Exception e) {
	        return null;
	    }
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T tryInvoke(Method method, Object target, Object ... args) {    
	    try {
	        // Errors thrown by the invoked method itself come back wrapped in RuntimeException,
	        // while reflection failures such as a null method give null. The cast is unchecked, so
	        // a wrong type only fails where the caller uses the result.
	        return (T) method.invoke(target, args);
	    } catch (InvocationTargetException e) {
	        throw new RuntimeException(e);
	    } catch (Exception e) {
	        return null;
	    }
	}
	
	public static String getSDPath(){ 
        return Environment.getExternalStorageDirectory().getPath(); 
	}
	
	/**
	 * 功能描述：判断SD卡是否可用
	 * 
	 * @return true：存在；flase：不存在
	 */
	public static boolean isSDAvailable() {
		// Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and gives
		// false.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
}
