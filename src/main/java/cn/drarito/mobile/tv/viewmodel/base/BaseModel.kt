/*
 * Base ViewModel that sends a report code, with data built from a VeInfo, to the shorts ve service
 * without blocking the caller.
 */
package cn.drarito.mobile.tv.viewmodel.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.drarito.framework.base.util.Logger
import cn.drarito.video.shorts.ShortsApi
import cn.drarito.video.shorts.model.VeInfo
import cn.drarito.video.shorts.report.VeDataHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class BaseModel : ViewModel() {

    var throwable: Throwable? = null

    open fun callVe(code: String, veInfo: VeInfo) {

        // Runs on the IO dispatcher inside viewModelScope, so callVe returns at once and the work
        // is cancelled when the ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Logger.debugOnly("callVe thread=${Thread.currentThread()}")
                ShortsApi.veService.callVe(code, VeDataHelper.createVeData(veInfo))
            } catch (e: Exception) {
                // Any exception is only printed, so the caller never learns whether the call
                // failed.
                e.printStackTrace()
            }
        }
    }

}
