/*
 * Creates and opens the download.db SQLite file at schema version 1. It defines the download_task
 * and record_task tables when the file is first created, and offers a helper that empties a table.
 */
package app.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DownloadDbHelper extends SQLiteOpenHelper {

    public DownloadDbHelper(Context context) {
        super(context, "download.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL("create table download_task(_id integer PRIMARY KEY AUTOINCREMENT, file_name char, file_location char,file_md5 char,url char)");
        database.execSQL("create table record_task(_id integer PRIMARY KEY AUTOINCREMENT, thread_id integer, start_pos integer, end_pos integer, compelete_size integer,url char,is_start integer)");
    }

    /**
     * Empty, so raising the version passed to the constructor would leave the existing tables
     * unchanged.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase database, int nOldVersion, int nNewVersion) {
    }

    public final void clearTable(String table) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        try {
            // AUTOINCREMENT ids start at 1, so _id>0 matches every row.
            writableDatabase.delete(table, "_id>?", new String[]{"0"});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writableDatabase != null) {
                writableDatabase.close();
            }
        }
    }
}
