/*
 * Builds timestamped request codes by joining request fields, the current epoch second and a fixed
 * suffix, then hashing the joined string with CodeHasher.
 */
package cn.drarito.mobile.tv.shorts.utils

import cn.drarito.framework.base.util.Logger
import cn.drarito.framework.vedio.api.v3.ItvContext

import hashing.CodeHasher

object ShortsCodeUtils {
    private const val TAG = "ShortsMainFragment"

    // Result format: "<seconds>_<hash of the joined fields>"
    fun getFeedCode(
        tid: String?,
        uid: Long
    ): String {
        var code: String
        // The same second goes into both the hashed string and the prefix, so the prefix states
        // when the hash was made, e.g. second 100 gives "100_<hash>".
        val second: Long = System.currentTimeMillis() / 1000
        val userToken = ItvContext.getToken()
        val mobilePhone = ItvContext.getParam("cn.drarito.api.config.auth.MOBILE_PHONE")
        // A null tid is joined as the text "null"; a non-null phone number is inserted between
        // token and second, replacing this first form.
        code = uid.toString() + tid + userToken + second + "shorts.example"
        if (mobilePhone != null)
            code = uid.toString() + tid + userToken + mobilePhone + second + "shorts.example"
        Logger.debugOnly(TAG, "_code generated at $second")
        return second.toString() + "_" + CodeHasher.hash(code)
    }

    fun getLoginCode(iptvId: String, act: String, mp: String?, token: String): String {
        var code: String
        val second: Long = System.currentTimeMillis() / 1000
        code = iptvId + act + token + second + "login.example"
        if (mp != null) {
            code = iptvId + act + mp + token + second + "login.example"
        }
        Logger.debugOnly("login _code generated at $second")
        return second.toString() + "_" + CodeHasher.hash(code)
    }

    fun getSingleListCode(uid: Long?, author_id: Long?): String {
        val second: Long = System.currentTimeMillis() / 1000
        // A null uid or author_id is joined as the text "null".
        val code = "" + uid + author_id + second + "shorts.example"
        return second.toString() + "_" + CodeHasher.hash(code)
    }
}
