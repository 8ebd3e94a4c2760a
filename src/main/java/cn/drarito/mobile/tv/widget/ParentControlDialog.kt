/*
 * Builds an AbsIosDialog whose edit field masks its input as a password and which touching outside
 * or cancelling cannot dismiss. Callers read the entry through inputContent and can empty it with
 * clearEdit.
 */
package cn.drarito.mobile.tv.widget

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.EditText

import cn.drarito.mobile.tv.R

class ParentControlDialog(context: Context?, fullScreenFlag: Boolean) : AbsIosDialog(context, fullScreenFlag) {
    private var editText: EditText? = null
    override fun initView(view: View) {
        super.initView(view)
        editText = view.findViewById(R.id.dialog_edit)
        if (editText != null)
            editText!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // The safe call skips this step when the layout has no dialog_edit view.
        editText?.setBackgroundResource(R.drawable.bg_edittext_selector)
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }

    fun clearEdit() {
        if (editText != null) {
            editText!!.text = null
        }
    }

    override fun getDialogWidthRatio(): Double {
        return 0.8
    }

    /**
     * Returns the field's live text object, not a snapshot, and returns null when initView has not
     * found an edit field.
     */
    val inputContent: CharSequence?
        get() = if (editText != null) {
            editText!!.text
        } else {
            null
        }
}
