/*
 * Stores per-thread download progress in the record_task table, one row per URL and thread_id.
 * Every data method opens a database through a new DownloadDbHelper, runs one statement or query,
 * and closes the database in finally. insertRecords adds rows with is_start 0, updateProgress
 * rewrites compelete_size, queryRecords and isNotRecorded read the rows, and the delete methods
 * remove them.
 */
package app.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public final class DownloadDao {
    public Context context;
    public static DownloadDao instance;

    public DownloadDao(Context context) {
        this.context = context;
    }

    /**
     * Creates the shared DAO on first use; the Context from that first call is kept, and contexts
     * passed in later calls are ignored.
     */
    public static DownloadDao getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDao(context);
        }
        return instance;
    }

    /**
     * Returns a database from a fresh helper, or null when opening throws, in which case the
     * exception is dropped. Callers close whatever they get back.
     */
    public final SQLiteDatabase openDatabase() {
        SQLiteDatabase database = null;
        try {
            database = new DownloadDbHelper(context).getReadableDatabase();
        } catch (Exception e) {

        }
        return database;
    }

    public final synchronized void clearStartFlags() {
        SQLiteDatabase database = openDatabase();
        try {
            database.execSQL("update record_task set is_start=?", new Object[]{Integer.valueOf(0)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Matches a row by thread ID, URL and is_start, so with started true a row whose is_start is
     * still 0 is left as it was; the statement then succeeds without touching any row.
     */
    public final synchronized void updateProgress(int nThreadId, int nProgress, String url, boolean started) {
        SQLiteDatabase database = openDatabase();
        try {
            database.execSQL("update record_task set compelete_size=? where thread_id=? and url=? and is_start=?", new Object[]{Integer.valueOf(nProgress), Integer.valueOf(nThreadId), url, Integer.valueOf(started ? 1 : 0)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    public final synchronized void deleteThreadRecord(String url, int thread) {
        SQLiteDatabase database = openDatabase();
        try {
            database.execSQL("delete from record_task where thread_id=? and url=?", new Object[]{Integer.valueOf(thread), url});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Each row is a separate execSQL with no surrounding transaction, so if one insert throws,
     * earlier rows stay and the rest are skipped; the exception is not logged.
     */
    public final synchronized void insertRecords(List<ThreadInfo> list) {
        SQLiteDatabase database = openDatabase();
        try {
            for (ThreadInfo threadInfo : list) {
                database.execSQL("insert into record_task(thread_id,start_pos, end_pos,compelete_size,url,is_start) values (?,?,?,?,?,?)", new Object[]{Integer.valueOf(threadInfo.getThreadId()), Integer.valueOf(threadInfo.getStartPos()), Integer.valueOf(threadInfo.getEndPos()), Integer.valueOf(threadInfo.getCompleteSize()), threadInfo.getUrl(), Integer.valueOf(0)});
            }
        } catch (Exception e) {

        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    public final boolean isNotRecorded(String url) {
        // nCount stays -1 if the query throws or returns no row, so the method returns true only
        // when a count of 0 is read. For example, three rows for the URL give 3 and return false,
        // and a failed open also returns false.
        int nCount = -1;
        synchronized (this) {
            SQLiteDatabase database = openDatabase();
            Cursor cursor = null;
            try {
                cursor = database.rawQuery("select count(*)  from record_task where url=?", new String[]{url});
                if (cursor.moveToFirst()) {
                    nCount = cursor.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (database != null) {
                    database.close();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return nCount == 0;
    }

    /**
     * Builds one ThreadInfo per row from thread_id, start_pos, end_pos, compelete_size and url;
     * is_start is selected but not passed on. Returns an empty list when the URL has no rows or
     * the query throws.
     */
    public final synchronized List<ThreadInfo> queryRecords(String uri) {
        ArrayList<ThreadInfo> records = new ArrayList<>();
        SQLiteDatabase database = openDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select thread_id, start_pos, end_pos,compelete_size,url,is_start from record_task where url=?", new String[]{uri});
            while (cursor.moveToNext()) {
                cursor.getInt(4);
                records.add(new ThreadInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getString(4)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }

    public final synchronized void deleteByUrl(String url) {
        SQLiteDatabase database = openDatabase();
        try {
            database.delete("record_task", "url=?", new String[]{url});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

}
