/*
 * Shows a titleless dialog with an update button. Tapping it calls confirmOnClickListener with
 * BUTTON_POSITIVE, which by default only dismisses the dialog. Callers can replace the listener,
 * and subclasses can override initView to bind more views.
 */
package cn.drarito.mobile.tv.widget

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AppCompatDialog

import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.activity.WebEntryActivity

/**
 * context must be non-null, since it is forced with !! before the superclass call.
 */
open class UpdateDialog(context: Context?) : AppCompatDialog(context!!, R.style.NoTitleDialog),
    View.OnClickListener {
    private var updateButton: Button? = null

    var confirmOnClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener({
            dialog, _ ->
        dialog.dismiss()
    })

    init {
        // Content is inflated only for a WebEntryActivity context. The decor view serves as the
        // parent for layout params without attaching to it.
        if (context is WebEntryActivity) {
            val root: ViewGroup = context.window.decorView as ViewGroup
            val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_update, root, false)
            initView(view)
            setContentView(view)
        }
    }

    open fun initView(view: View) {
        updateButton = view.findViewById(R.id.update_btn)
        updateButton?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if(v != null) {
            if (v.id == R.id.update_btn) {
                confirmOnClickListener.onClick(this, DialogInterface.BUTTON_POSITIVE)
            }
        }
    }
}
