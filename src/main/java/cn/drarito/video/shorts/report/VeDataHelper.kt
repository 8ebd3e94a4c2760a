package cn.drarito.video.shorts.report

import cn.drarito.video.shorts.model.VeInfo
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Turns a play report into the JSON body that VeService.callVe sends.
 */
object VeDataHelper {

    fun createVeData(veInfo: VeInfo): RequestBody {
        return Gson().toJson(veInfo).toRequestBody("application/json; charset=utf-8".toMediaType())
    }
}
