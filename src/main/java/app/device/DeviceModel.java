/*
 * Picks the device model string, preferring the loaded config over Build.MODEL and turning spaces
 * into underscores.
 */
package app.device;

import android.os.Build;
import android.util.Log;

import cn.drarito.framework.base.util.Utils;

import java.util.Dictionary;

import files.FileBytesUtils;
import util.StringUtils;

/**
 * 设备型号的差异
 */
public class DeviceModel {

	public static String getDeviceModel() {
		Dictionary dict = FileBytesUtils.loadConfig();
		String model = Build.MODEL;
		try {
			if (dict != null) {
				// An explicit device_model entry wins; otherwise propname names a system property
				// whose value becomes the model.
				String deviceModel = (String) dict.get("device_model");
				if (!StringUtils.isEmpty(deviceModel)) {
					model = deviceModel;
				} else {
					String propName = (String) dict.get("propname");
					if (!StringUtils.isEmpty(propName)) {
						String deviceName = Utils.getSystemProperty(propName);
						model = deviceName;
						Log.i("itvapp", "mp-->device model(get from etc config) : " + propName + ":" + model);


						if (!StringUtils.isEmpty(deviceName)) {
							model = deviceName.replace(" ", "_");
							Log.i("itvapp", "mp-->device model(format) : " + propName + ":" + model);
						}
					}
				}
				// Runs whenever a config exists, so "Box One" becomes "Box_One"; with no config,
				// Build.MODEL is returned unchanged. A null model here throws and falls back to
				// Build.MODEL with underscores.
				model = model.replace(" ", "_");
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("itvapp", "mp-->device model error(get from etc config) : " + e.getMessage());
			model = Build.MODEL.replace(" ", "_");
		}
		return model;
	}
}
