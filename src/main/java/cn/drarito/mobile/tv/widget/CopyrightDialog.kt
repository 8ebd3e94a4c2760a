/*
 * Confirm/cancel dialog on the base layout with its text input hidden, both buttons shown with the
 * app's cancel and OK strings, and a message of unlimited lines.
 */
package cn.drarito.mobile.tv.widget

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import cn.drarito.mobile.tv.R

class CopyrightDialog(context: Context?, fullScreenFlag: Boolean = false) : AbsIosDialog(context, fullScreenFlag) {
    private var cancelBtn: Button? = null
    private var okBtn: Button? = null;
    private var messageText: TextView? = null

    /**
     * Runs from the base constructor; the edit field must exist in the layout or the non-null
     * assertion throws. With cancel on back and outside touch turned off, the two buttons, whose
     * default listeners dismiss, are the only way to close it.
     */
    override fun initView(view: View) {
        super.initView(view)
        view.findViewById<EditText>(R.id.dialog_edit)!!.visibility = View.GONE
        cancelBtn = view.findViewById(R.id.dialog_cancel_btn)
        okBtn = view.findViewById(R.id.dialog_confirm_btn)
        messageText = view.findViewById(R.id.dialog_message)
        messageText?.maxLines = Int.MAX_VALUE

        cancelBtn?.visibility = View.VISIBLE
        cancelBtn?.text = context.getString(R.string.btn_cancel)

        okBtn?.visibility = View.VISIBLE
        okBtn?.text = context.getString(R.string.btn_ok)

        setCanceledOnTouchOutside(false)
        setCancelable(false)

    }


    /**
     * The dialog is 74% of the shorter screen side wide.
     */
    override fun getDialogWidthRatio() = 0.74

}
