/*
 * Builds a dialog on AbsIosDialog with the shared layout's edit field hidden and an optional
 * title, which touching outside or cancelling cannot dismiss.
 */
package cn.drarito.mobile.tv.widget

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView

import cn.drarito.mobile.tv.R

class OnlyConfirmBtnDialog : AbsIosDialog {
    var titleView: TextView? = null

    constructor(context: Context?, fullScreenFlag: Boolean = false) : super(context, fullScreenFlag) {}

    override fun initView(view: View) {
        super.initView(view)
        view.findViewById<EditText>(R.id.dialog_edit)!!.visibility = View.GONE
        titleView = view.findViewById(R.id.dialog_title)
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }

    /**
     * titleView is set only after initView has run; before that, only the base class receives the
     * title.
     */
    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        if (titleView != null) {
            titleView!!.visibility = View.VISIBLE
        }
        if (titleView != null) {
            titleView!!.text = title
        }
    }

    override fun getDialogWidthRatio(): Double {
        return 0.74
    }
}
