package cn.drarito.mobile.tv.viewmodel

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

class ShortsSpRepository(context: Context) {

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("shorts_copyright_sp", Context.MODE_PRIVATE)

    companion object {
        //短视频中繁剧版权弹窗，按作者维度展示
        const val SERIES_COPYRIGHT_FILTER_AUTHOR = "series_copyright_filter_author"
        private const val SERIES_COPYRIGHT = "series_copyright_" //是否需要展示版权弹窗
        private const val SERIES_COPYRIGHT_DIS_COUNT = "series_copyright_dis_count_" //版权弹窗关闭次数
        private const val SERIES_COPYRIGHT_DIS_TIME = "series_copyright_dis_time_"  //关闭时间记录
    }

    /**
     * Returns null when the key has never been saved.
     */
    fun getData(key: String): String? {
        return sharedPreferences.getString(key, null)
    }

    fun saveData(key: String, value: String) {
        sharedPreferences.edit { putString(key, value) }
    }

    fun saveCopyright(authorId: Long, value: Boolean) {
        sharedPreferences.edit {
           putBoolean(SERIES_COPYRIGHT+authorId.toString(),value)
        }
    }

    fun getCopyright(authorId: Long,defValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(SERIES_COPYRIGHT+authorId.toString(),defValue)
    }

    /**
     * Returns 0 when no time has been saved for the author.
     */
    fun getCopyrightDisTime(authorId: Long): Long {
        return sharedPreferences.getLong(SERIES_COPYRIGHT_DIS_TIME+authorId.toString(),0)
    }

    fun getCopyrightDismissCount(authorId: Long): Int {
        return sharedPreferences.getInt(SERIES_COPYRIGHT_DIS_COUNT+authorId.toString(),0)
    }

    fun saveCopyrightDismissTime(authorId: Long,seconds: Long) {
        sharedPreferences.edit {
            putLong(SERIES_COPYRIGHT_DIS_TIME+ authorId.toString(),seconds)
        }
    }

    /**
     * Reset writes 0, otherwise the stored count rises by one, and a missing key starts at 1. For
     * example: no key gives 1, then 2; reset gives 0, and the next call gives 1 because the key
     * now exists.
     */
    fun saveCopyrightDismissCount(authorId: Long, reset: Boolean = false) {
        sharedPreferences.edit {
            val key = SERIES_COPYRIGHT_DIS_COUNT+authorId.toString()
            if (reset) {
                putInt(key, 0)
            } else if (sharedPreferences.contains(key)) {
                // The read goes to the stored preferences, not the pending editor, so the
                // increment builds on the last saved value.
                putInt(key, sharedPreferences.getInt(key, 0) + 1)
            } else {
                putInt(key, 1)
            }
        }
    }
}
