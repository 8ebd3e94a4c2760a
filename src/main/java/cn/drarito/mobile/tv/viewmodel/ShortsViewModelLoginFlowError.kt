/*
 * Shows a long toast with the network-error string from the context's resources, then prints the
 * throwable's stack trace.
 */
package cn.drarito.mobile.tv.viewmodel

import android.content.Context
import android.widget.Toast
import cn.drarito.mobile.tv.R

internal fun onLoginFlowError(context: Context, e: Throwable) {
    Toast.makeText(
        context,
        context.resources.getString(R.string.shorts_network_err),
        Toast.LENGTH_LONG
    ).also {
        it.show()
    }
    e.printStackTrace()
}
