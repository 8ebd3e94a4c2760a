/*
 * Intercepts runtime permission results so that a granted camera or microphone request stops here.
 * Denials, empty results and every other request code go on to the base activity's handler.
 */
package cn.drarito.mobile.tv.activity

import android.content.pm.PackageManager

import cn.drarito.mobile.tv.base.BaseActivity

open class PerMissionActivity : BaseActivity() {

    companion object {
        const val CAMERA_PERMISSION_REQUEST_CODE = 1004
        const val MICROPHONE_PERMISSION_REQUEST_CODE = 1005
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A granted camera or microphone request is consumed here and not passed on
        val isSpecial = when (requestCode) {
            // Only the first grant result is checked, and an empty array counts as not granted.
            // For example, code 1004 with [GRANTED] returns without calling super, while code 1004
            // with [DENIED] reaches super.
            CAMERA_PERMISSION_REQUEST_CODE -> grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            MICROPHONE_PERMISSION_REQUEST_CODE -> grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            else -> false
        }

        if (!isSpecial) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
