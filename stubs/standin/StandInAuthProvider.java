/*
 * Stand-in for the content provider of the device's authentication app,
 * content://cn.drarito.auth.provider (app.device.AuthProvider reads and writes it): the login status
 * ("status"), the API parameters ("api") and the offline EPG cache ("offline_config"). The real one
 * belongs to another app and is not in this build; a run or test registers this one under that
 * authority.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps each table as key/value rows in memory. Querying a table gives one row (key, value) per
 * entry; updating it stores every column of the values given. The single-value tables ("status",
 * "last_parm", ...) keep the column "value" and answer it as their only row.
 */
public class StandInAuthProvider extends ContentProvider {

    public static final String AUTHORITY = "cn.drarito.auth.provider";

    private final Map<String, Map<String, String>> tables = new TreeMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    private synchronized Map<String, String> table(Uri uri) {
        String name = uri.getLastPathSegment();
        Map<String, String> t = tables.get(name);
        if (t == null) {
            t = new TreeMap<>();
            tables.put(name, t);
        }
        return t;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        Map<String, String> t = table(uri);
        if (t.size() == 1 && t.containsKey("value")) {
            MatrixCursor one = new MatrixCursor(new String[] {"value"});
            one.addRow(new Object[] {t.get("value")});
            return one;
        }
        MatrixCursor rows = new MatrixCursor(new String[] {"key", "value"});
        for (Map.Entry<String, String> e : t.entrySet()) {
            rows.addRow(new Object[] {e.getKey(), e.getValue()});
        }
        return rows;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        Map<String, String> t = table(uri);
        for (String key : values.keySet()) {
            t.put(key, values.getAsString(key));
        }
        return values.size();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        update(uri, values, null, null);
        return uri;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        Map<String, String> t = table(uri);
        int n = t.size();
        t.clear();
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
