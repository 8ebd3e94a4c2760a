/*
 * Keyboard page of the remote: setup focuses the text field, forces the soft keyboard up and binds
 * seven buttons to one click listener. The send button hides the keyboard, pushes the typed text
 * as type 3 and clears the field. The direction, OK and back buttons push key codes as type 1.
 * Both kinds go through the hosting RemoteControlActivity and do nothing under any other host.
 */
package cn.drarito.mobile.tv.fragment

import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.activity.RemoteControlActivity
import cn.drarito.mobile.tv.base.BaseDataBindingFragment
import cn.drarito.mobile.tv.databinding.FragmentKeyboardBinding
import cn.drarito.mobile.tv.viewmodel.base.BaseModel
import upnp.UpnpKeys.KeyCode

class KeyboardFragment : BaseDataBindingFragment<FragmentKeyboardBinding,BaseModel>() {
    /**
     * inputManger用于协调输入法与软键盘、EditText的交互
     */
    private var ime: InputMethodManager? = null

    /**
     * 按钮点击：发送文本或推送按键
     */
    private var click = View.OnClickListener { v ->
        if (v.id == R.id.remote_keyboard_send_btn) {
            // peekDecorView can return null before the window's decor exists, so the keyboard is
            // hidden only when a window token is available.
            activity?.window?.peekDecorView()?.let {
                ime?.hideSoftInputFromWindow(it.windowToken, 0) //强制隐藏键盘
            }
            // Null or empty text is skipped, so the field is cleared only after something was
            // sent.
            if (!TextUtils.isEmpty(mBinding.inputText.text)) {
                pushTxt(mBinding.inputText.text.toString())
                mBinding.inputText.setText("")
            }
        } else if (v.id == R.id.remote_keyboard_left_btn) {
            push(KeyCode.LEFT)
        } else if (v.id == R.id.remote_keyboard_up_btn) {
            push(KeyCode.UP)
        } else if (v.id == R.id.remote_keyboard_right_btn) {
            push(KeyCode.RIGHT)
        } else if (v.id == R.id.remote_keyboard_ok_btn) {
            push(KeyCode.OK)
        } else if (v.id == R.id.remote_keyboard_down_btn) {
            push(KeyCode.DOWN)
        } else if (v.id == R.id.remote_keyboard_back_btn) {
            push(KeyCode.BACK)
        }
    }

    private fun push(key: Int) {
        if(activity is RemoteControlActivity){
            (activity as RemoteControlActivity).push(1,key.toString())
        }
    }

    private fun pushTxt(txt: String) {
        if(activity is RemoteControlActivity){
            (activity as RemoteControlActivity).push(3,txt)
        }
    }
    override fun initData() {
        mBinding.inputText.requestFocus()
        ime = context?.let { ContextCompat.getSystemService(it, InputMethodManager::class.java) }
        // Both calls aim to open the keyboard; ime stays null when there is no context, so each
        // call is skipped then.
        ime?.showSoftInput(mBinding.inputText, InputMethodManager.SHOW_FORCED)
        ime?.toggleSoftInput(
            InputMethodManager.SHOW_FORCED,
            InputMethodManager.HIDE_IMPLICIT_ONLY
        ) // 强制显示键盘
        // All these buttons share click, which dispatches on view id, so a button whose id is not
        // matched there does nothing.
        mBinding.keyButton6.setOnClickListener(click)
        mBinding.keyButton3.setOnClickListener(click)
        mBinding.submitButton.setOnClickListener(click)
        mBinding.keyButton5.setOnClickListener(click)
        mBinding.keyButton4.setOnClickListener(click)
        mBinding.keyButton2.setOnClickListener(click)
        mBinding.keyButton1.setOnClickListener(click)
    }

    override fun initDataBinding(): FragmentKeyboardBinding {
        return FragmentKeyboardBinding.inflate(layoutInflater)
    }
}
