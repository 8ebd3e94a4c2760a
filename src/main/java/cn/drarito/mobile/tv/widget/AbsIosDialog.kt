/*
 * Base for centered iOS-style dialogs built on one shared layout with a message, a confirm button,
 * a cancel button and a divider between them. The constructor inflates the layout and passes it
 * through the overridable initView, so subclass setup runs during base construction. Clicks go
 * through onClick to the two replaceable listeners. show() sizes the window on every call from the
 * screen size and the subclass's width ratio.
 */
package cn.drarito.mobile.tv.widget

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.utils.SizeUtil
import cn.drarito.mobile.tv.utils.changeSystemUiVisibility

/**
 * Desc  对话框根基类
 **/
abstract class AbsIosDialog(context: Context?,private var fullScreenFlag:Boolean) : AppCompatDialog(context!!, R.style.NoTitleDialog), View.OnClickListener {

    /**
     * Views looked up by initView; each stays null if the layout lacks its id, and every use goes
     * through a safe call.
     */
    private var confirmBtn: Button? = null
    private var cancelBtn: Button? = null
    private var messageTxt: TextView? = null
    private var verticalLine: View? = null

    /**
     * Both default listeners just dismiss; assign a new listener to change what a button does, and
     * onClick passes it this dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    var confirmOnClickListener = DialogInterface.OnClickListener { di, which -> di.dismiss() }
    var cancelOnClickListener = DialogInterface.OnClickListener { di, which -> di.dismiss() }

    init {
        // The inflated view is handed to initView before setContentView, so an override must call
        // super.initView to keep the button wiring and view lookups.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_parent_control, null, false).apply {
            initView(this)
        }
        setContentView(view)
    }

    //初始化View
    open fun initView(view:View) {
        confirmBtn = view.findViewById(R.id.dialog_confirm_btn)
        confirmBtn?.setOnClickListener(this@AbsIosDialog)
        cancelBtn = view.findViewById(R.id.dialog_cancel_btn)
        cancelBtn?.setOnClickListener(this@AbsIosDialog)
        messageTxt = view.findViewById(R.id.dialog_message)
        verticalLine = view.findViewById(R.id.vertical_line)
        return
    }

    /**
     * Matches the clicked view's id; any other view, or a null view, is ignored.
     */
    override fun onClick(v: View?) {
        val viewId = v?.id
        if (viewId == R.id.dialog_confirm_btn) {
            confirmOnClickListener.onClick(this, DialogInterface.BUTTON_POSITIVE)
        } else if (viewId == R.id.dialog_cancel_btn) {
            cancelOnClickListener.onClick(this, DialogInterface.BUTTON_NEGATIVE)
        }
    }

    /**
     * 设置确定和取消 button的text
     *
     * @param confirmBtnText 确定按钮文字
     * @param cancelBtnText 取消按钮文字
     */
    fun setBtnText(confirmBtnText: String?, cancelBtnText: String?) {

        // A null text leaves that button as the layout or an earlier call set it; a non-null text
        // also makes the button visible.
        if (confirmBtnText != null) {
            confirmBtn?.visibility = View.VISIBLE
            confirmBtn?.text = confirmBtnText
        }
        if (cancelBtnText != null) {
            cancelBtn?.visibility = View.VISIBLE
            cancelBtn?.text = cancelBtnText
        }
        // Example: setBtnText("OK", null) while cancel stays hidden gives differing visibilities,
        // so the divider is hidden and confirm takes the single-button background; the reverse
        // case throws, so a lone button must be the confirm one.
        if (confirmBtn?.visibility != cancelBtn?.visibility) {
            //如果确定和取消不都显示，说明只有一个,隐藏分割线
            verticalLine?.visibility = View.GONE
            if (confirmBtn?.visibility == View.VISIBLE) {
                confirmBtn?.setBackgroundResource(R.drawable.iosdialog_only_one_btn_selector)
            } else if (cancelBtn?.visibility == View.VISIBLE) {
                throw Exception("Only One Button，Please set confirmButton text.")
            }
        }
    }

    //设置Message
    fun setMessage(message: CharSequence) {
        messageTxt?.text = message
    }

    override fun show() {
        // The window is shown while not focusable, and the system UI change is applied before the
        // flag is cleared, so the dialog takes focus only after full-screen visibility is set.
        window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        super.show()
        //全屏模式下修改系统UI可见性
        if (fullScreenFlag){
            window?.let { changeSystemUiVisibility(it, true) }
        }

        //显示之后，清除flag
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        val p = window?.attributes

        val screenHeight = SizeUtil.getScreenHeight(context)
        val screenWidth = SizeUtil.getScreenWidth(context)

        // Width follows the shorter screen side, so portrait and landscape give the same size: on
        // a 1920x1080 screen with a ratio of 0.74 the width is 1080 * 0.74 = 799.2, truncated to
        // 799 px.
        val minVal = screenHeight.coerceAtMost(screenWidth)

        p?.width = (minVal * getDialogWidthRatio()).toInt()
        p?.height = WindowManager.LayoutParams.WRAP_CONTENT
        p?.gravity = Gravity.CENTER

        // Assigning the attributes back is what applies the new size and gravity to the window.
        window?.attributes = p
    }

    //弹窗所占宽度宽度比例
    abstract fun getDialogWidthRatio(): Double
}
