/*
 * Push page that opens the picture, music or video push screen, depending on which of three
 * layouts is clicked. Its companion exposes a file-URL prefix and a SmartManager accessor.
 */
package cn.drarito.mobile.tv.fragment

import android.content.Intent
import android.view.View
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.activity.PushMusicActivity
import cn.drarito.mobile.tv.activity.PushPictureActivity
import cn.drarito.mobile.tv.activity.PushVideoActivity
import cn.drarito.mobile.tv.base.BaseDataBindingFragment
import cn.drarito.mobile.tv.databinding.FragmentPushBinding
import cn.drarito.mobile.tv.utils.SmartManager
import cn.drarito.mobile.tv.viewmodel.base.BaseModel

class PushFragment : BaseDataBindingFragment<FragmentPushBinding,BaseModel>() , View.OnClickListener {
    override fun initData() {
        mBinding.musicLayout.setOnClickListener(this)
        mBinding.pictureLayout.setOnClickListener(this)
        mBinding.vedioLayout.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Any other id returns from onClick without starting anything, so the when yields an
        // Intent only for the three known ids.
        val intent: Intent = when (v.id) {
            R.id.relativeLayoutPicture -> Intent(context, PushPictureActivity::class.java)
            R.id.relativeLayoutMusic -> Intent(context, PushMusicActivity::class.java)
            R.id.relativeLayoutVedio -> Intent(context, PushVideoActivity::class.java)
            else -> return
        }
        // context!! throws if the fragment is detached when the click arrives.
        context!!.startActivity(intent)
    }

    override fun initDataBinding(): FragmentPushBinding {
        return FragmentPushBinding.inflate(layoutInflater)
    }

    /**
     * SMART calls SmartManager.getInstance() on every access instead of storing the result.
     */
    companion object {
        /**
         * 字符串前缀
         */
        const val urlPre = "file://"

        /**
         * 获取SmartManager实例
         */
        @JvmStatic
        val SMART: SmartManager
            get() = SmartManager.getInstance()
    }
}
