/*
 * Reads and writes authentication data held by a content provider, with one fixed content URI per
 * table. Key-value tables such as the API and offline config come back as a map from queryMap.
 * Single values (last parameter, power-channel parameter, last key event time) are taken from the
 * first column of the first row, and the prefix and suffix getters split them on a pipe. The
 * API-config map feeds the services lookup, the user-token query string and the header string. All
 * methods are static and keep no state.
 */
package app.device;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.drarito.framework.base.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import util.StringUtils;

public class AuthProvider {
	public static final String apiUri = "content://cn.drarito.auth.provider/api";
	public static final String statusUri = "content://cn.drarito.auth.provider/status";
	public static final String offlineConfigUri = "content://cn.drarito.auth.provider/offline_config";
	public static final String lastParmUri = "content://cn.drarito.auth.provider/last_parm";
	public static final String powerChannelParmUri = "content://cn.drarito.auth.provider/power_channel_parm";
	public static final String lastKeyEventTimeUri = "content://cn.drarito.auth.provider/last_keyevent_time";


	public static Map<String, String> getApiConfig(Context context) {
		return queryMap(context, apiUri);
	}

	/**
	 * Sends every entry of configMap as a column in one update on the offline-config URI; a null
	 * context is ignored, but configMap must not be null.
	 */
	public static void setOfflineConfig(Context context, Map<String, String> configMap) {
		if (context == null) {
			return;
		}

		Uri uri = Uri.parse(offlineConfigUri);

		ContentValues contentValues = new ContentValues();
		for (String key : configMap.keySet()) {
			contentValues.put(key, configMap.get(key));
		}

		context.getContentResolver().update(uri, contentValues, null, null);
	}

	public static void setLastKeyEventTime(Context context, String time) {
		updateValue(context, lastKeyEventTimeUri, time);
	}




	/**
	 * Clears keys by writing an empty string for each one in a single update, not by deleting
	 * rows.
	 */
	public static void clearOfflineConfig(Context context, Set<String> keys) {
		if (context == null) {
			return;
		}

		Uri uri = Uri.parse(offlineConfigUri);

		ContentValues contentValues = new ContentValues();
		for (String key : keys) {
			contentValues.put(key, "");
		}

		context.getContentResolver().update(uri, contentValues, null, null);
	}

	public static Map<String, String> getOfflineConfig(Context context) {
		return queryMap(context, offlineConfigUri);
	}

	/**
	 * Returns the text before the first pipe, so "a|b" gives "a", and a value with no pipe is
	 * returned whole; a null value makes split throw, and null is returned.
	 */
	public static String getLastParmPrefix(Context context) {
		String str = queryLastParm(context);
		try {
			return str.split("\\|")[0];
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Index 1 is the text after the first pipe, up to any second one, so "a|b|c" gives "b"; with
	 * no pipe the index is out of range and null is returned.
	 */
	public static String getLastParmSuffix(Context context) {
		String str = queryLastParm(context);
		try {
			return str.split("\\|")[1];
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getPowerChannelPrefix(Context context) {
		String str = queryPowerChannelParm(context);
		try {
			return str.split("\\|")[0];
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getPowerChannelSuffix(Context context) {
		String str = queryPowerChannelParm(context);
		try {
			return str.split("\\|")[1];
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Null when the key is absent or the provider could not be read, since getApiConfig then
	 * returns an empty map.
	 */
	public static String getServices(Context context) {
		return getApiConfig(context).get("cn.drarito.api.config.parm.KEY_SERVICES");
	}

	/**
	 * Only the first row counts, because the loop returns on its first pass. No row, a null
	 * context or any exception (including one from a null cursor) gives null, and the finally
	 * block closes the cursor either way.
	 */
	public static String queryLastParm(Context context) {
		Cursor cursor = null;
		try {
			if (context != null) {
				Uri uri = Uri.parse(lastParmUri);
				cursor = context.getContentResolver().query(uri, null, null, null, null);
				while (cursor.moveToNext()) {
					return cursor.getString(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public static String queryLastKeyEventTime(Context context) {
		Cursor cursor = null;
		try {
			if (context != null) {
				Uri uri = Uri.parse(lastKeyEventTimeUri);
				cursor = context.getContentResolver().query(uri, null, null, null, null);
				while (cursor.moveToNext()) {
					return cursor.getString(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public static String queryPowerChannelParm(Context context) {
		Cursor cursor = null;
		try {
			if (context != null) {
				Uri uri = Uri.parse(powerChannelParmUri);
				cursor = context.getContentResolver().query(uri, null, null, null, null);
				while (cursor.moveToNext()) {
					return cursor.getString(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Column 0 is the key and column 1 the value of every row. ConcurrentHashMap rejects nulls, so
	 * a row with a null cell throws, the exception is swallowed and only the rows read before it
	 * are kept; a failed query gives an empty map.
	 */
	public static Map<String, String> queryMap(Context context, String uriStr) {
		Map<String, String> map = new ConcurrentHashMap<>();

		Cursor cursor = null;
		try {
			Uri uri = Uri.parse(uriStr);
			cursor = context.getContentResolver().query(uri, null, null, null, null);

			while (cursor.moveToNext()) {
				String key = cursor.getString(0);
				String value = cursor.getString(1);
				map.put(key, value);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return map;
	}

	/**
	 * Null unless the API config holds both the token and check-key entries. Values are
	 * URL-encoded as UTF-8, so token "a b" and key "k" give "usertoken=a+b&key=k"; an empty check
	 * key drops the &key part.
	 */
	public static String buildUserTokenQuery(Context context) {
		Map<String, String> apiConfig = getApiConfig(context);
		if (apiConfig.isEmpty()) {
			return null;
		}

		if (!apiConfig.containsKey("cn.drarito.api.config.auth.USER_TOKEN") || !apiConfig.containsKey("cn.drarito.api.config.auth.CHECK_KEY")) {
			return null;
		}

		StringBuilder sb = new StringBuilder();

		try {
			sb.append("usertoken").append("=").append(URLEncoder.encode(apiConfig.get("cn.drarito.api.config.auth.USER_TOKEN"), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String checkKey = apiConfig.get("cn.drarito.api.config.auth.CHECK_KEY");
		if (!StringUtils.isEmpty(checkKey)) {
			try {
				sb.append("&").append("key").append("=").append(URLEncoder.encode(checkKey, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}
		return sb.toString();
	}

	/**
	 * Produces itv|android|model|version name|user id; a missing user id comes back from the map
	 * as null, and String.format prints it as "null".
	 */
	public static String buildAuthHeader(Context context, String modelName) {
		Map<String, String> apiConfig = getApiConfig(context);
		String userId = apiConfig.get("cn.drarito.api.config.auth.USER_ID");
		if (StringUtils.isEqual(userId, "ANONYMOUS")) {
			return String.format("itv|android|%s|%s|%s", modelName, Utils.getVersionName(context), userId);
		} else {
			return String.format("itv|android|%s|%s|%s", modelName, Utils.getVersionName(context), userId);
		}
	}

	/**
	 * Column 0 of the first status row is parsed as an int; no row, a non-numeric value or any
	 * failure leaves it at 0, which fromCode maps to UNKNOWN.
	 */
	public static LoginStatus getAuthStatus(Context context) {
		int status = 0;
		Cursor cursor = null;
		try {
			Uri uri = Uri.parse(statusUri);
			cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					status = Integer.valueOf(cursor.getString(0));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return LoginStatus.fromCode(status);
	}

	/**
	 * Stores value under the column "value" with no selection; any exception, including one from a
	 * null context, is caught and printed.
	 */
	public static void updateValue(Context context, String uri, String value) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("value", value);
			Uri updateUri = Uri.parse(uri);
			ContentResolver resolver = context.getContentResolver();
			resolver.update(updateUri, cv, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
