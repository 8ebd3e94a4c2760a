/*
 * Looks up a localized description for a numeric display code in a JSON table stored as
 * globalization.txt in the app's files directory. The single instance from getInstance reads the
 * file into globalizationTemp on the first lookup that finds it, and searches that text
 * afterwards. writeGlobalization2Cache overwrites the file but leaves the text already held
 * unchanged. The public obtaionCode uses the language from AppConfig.getLanguageName as the key
 * into the table.
 */
package cn.drarito.framework.vedio.api.v3.request;

import android.content.Context;
import android.util.Log;

import config.AppConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;

public class Globalization {
    private static final String FILE_NAME = "globalization.txt";
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private volatile static Globalization instance;
    /**
     * File text held after the first successful read. It stays null while the file is missing, so
     * each lookup retries the read until one succeeds.
     */
    private String globalizationTemp;

    /**
     * double check instance
     */
    public static Globalization getInstance() {
        if (instance == null) {
            synchronized (Globalization.class) {
                if (instance == null) {
                    instance = new Globalization();
                }
            }
        }
        return instance;
    }

    /**
     * obtaion globalization desc
     */
    public String obtaionCode(Context context, String displayCode) {
        return obtaionCode(context, displayCode, AppConfig.getLanguageName());
    }

    /**
     * read globalization from local file
     */
    public String readGlobalizationFromCache(Context context) {
        StringBuilder sb = new StringBuilder();
        File file = null;
        FileInputStream fis = null;
        try {
            // Each line is read as UTF-8 and added back with a trailing newline. A missing file or
            // a read error gives null.
            file = new File(context.getFilesDir().getPath() + File.separator + FILE_NAME);
            if (!file.exists()) {
                return null;
            }
            fis = new FileInputStream(file);
            BufferedReader in = new BufferedReader(new InputStreamReader(fis, "utf-8"));
            while (true) {
                String line = in.readLine();
                if (line == null) {
                    break;
                } else {
                    sb.append(line).append("\n");
                }
            }
            in.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * write globalization to local file
     */
    public void writeGlobalization2Cache(Context context, String globalizationCode) {
        FileOutputStream out = null;
        File file = null;
        try {
            file = new File(context.getFilesDir().getPath() + File.separator + FILE_NAME);
            // false truncates the file, so the new text replaces the old one. globalizationCode
            // must not be null, since only IO errors are caught.
            out = new FileOutputStream(file, false);
            out.write(globalizationCode.getBytes("utf-8"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String obtaionCode(Context context, String displayCode, String currentLanguage) {
        try {
            Log.i("itvapp", "Globalization getCode displayCode=" + displayCode + ",lg="
                    + currentLanguage);
            if (globalizationTemp == null) {
                globalizationTemp = readGlobalizationFromCache(context);
            }
            if (!StringUtils.isEmpty(globalizationTemp)) {
                JSONObject jsonObject = new JSONObject(globalizationTemp);
                // optInt gives 0 for a missing ResultCode, so such a table is searched as well.
                // The expected shape is GlobalCode mapping each language to an array of entries
                // with Values and Desc.
                if (jsonObject.optInt("ResultCode") == 0) {
                    JSONObject result = jsonObject.optJSONObject("GlobalCode");
                    JSONArray jsonArray = result == null ? null : result.optJSONArray(currentLanguage);
                    if (jsonArray != null && jsonArray.length() > 0) {
                        int length = jsonArray.length();
                        for (int i = 0; i < length; i++) {
                            // Each entry must be an object with a Values array; other shapes throw
                            // exceptions that are not caught here.
                            JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                            JSONArray arrays = jsonObj.optJSONArray("Values");
                            for (int j = 0; j < arrays.length(); j++) {
                                String display = arrays.getString(j);
                                // optString gives an empty string when Desc is missing. The first
                                // matching value, in entry order and then array order, wins.
                                String tempDesc = jsonObj.optString("Desc");
                                // a value of the form start-end matches every code in that range
                                if (display.contains("-")) {
                                    String[] dis = display.split("-");
                                    int start = Integer.parseInt(dis[0]);
                                    int end = Integer.parseInt(dis[1]);
                                    // Example: value 100-199 and code 150 give the entry's Desc. A
                                    // non-numeric code throws NumberFormatException at the first
                                    // range value, which ends the whole search with null even if a
                                    // later exact value would match.
                                    int disCode = Integer.parseInt(displayCode);
                                    if (disCode >= start && disCode <= end) {
                                        return tempDesc;
                                    }
                                } else if (display.equals(displayCode)) {
                                    Log.i("itvapp",
                                            "Globalization getDesc displayCode=" + displayCode + ",Desc=" + tempDesc);
                                    return tempDesc;
                                }
                            }
                        }
                    }
                }

            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null when no value matches, when the file is missing, or when the JSON cannot be read.
        return null;
    }

    private Globalization() {

    }
}
