/*
 * Non-cancelable dialog shown when a replay ends. It reads the current and the optional next
 * VideoScheduleInfo from its arguments and offers "next replay" and "return to live". Each button
 * first dismisses the dialog, then sends a "player_switch" JSON request to the host
 * BaseWebActivity through c2webRequest. onStart makes the window transparent, dimmed and
 * wrap-content sized.
 */
package cn.drarito.mobile.tv.fragment.player

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.ViewGroup
import android.view.WindowManager

import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.base.BaseDialogDataBindingFragment
import cn.drarito.mobile.tv.base.BaseWebActivity
import cn.drarito.mobile.tv.databinding.FragmentPlaybackEndBinding
import cn.drarito.mobile.tv.utils.LocaleUtil
import cn.drarito.mobile.tv.utils.changeSystemUiVisibility
import cn.drarito.mobile.tv.viewmodel.base.BaseModel

import org.json.JSONObject

class PlaybackEndFragment :
    BaseDialogDataBindingFragment<FragmentPlaybackEndBinding, BaseModel>() {


    override fun initDataBinding(): FragmentPlaybackEndBinding =
        FragmentPlaybackEndBinding.inflate(layoutInflater)

    override fun initData() {
        // Back and outside touches do not close the dialog, so the user must pick one of the two
        // buttons.
        isCancelable = false
        // API 33 and later use the typed getSerializable; older versions use the untyped overload
        // and cast the result.
        val currentPlayback: VideoScheduleInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getSerializable("currentPlayback",VideoScheduleInfo::class.java)
        } else {
            arguments?.getSerializable("currentPlayback") as VideoScheduleInfo
        }
        // nextPlayback 可能不存在
        val nextPlayback: VideoScheduleInfo? = if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getSerializable("nextPlayback",VideoScheduleInfo::class.java)
        } else {
            // The safe cast turns a missing key into null, which disables the next button below.
            arguments?.getSerializable("nextPlayback")
                    as? VideoScheduleInfo
        }

        // All texts come from this locale context, so they follow LocaleUtil's locale rather than
        // the fragment's own resources.
        val context: Context = LocaleUtil.getLocaleContext(activity)
        if (nextPlayback != null) {
            mBinding.nextPlaybackButton.isEnabled = true
            mBinding.nextPlaybackButton.setOnClickListener {
                        dismiss()
                    // 此处切到下一个节目
                        playNextPlayback(nextPlayback)
                }
        } else {
            mBinding.nextPlaybackButton.isEnabled = false
        }
        mBinding.nextPlaybackButton.text =context.getString(R.string.next_playback)
        mBinding.toLiveButton.text =  context.getString(R.string.return_to_live)
        mBinding.endTipsText.text = context.getString( R.string.end_of_playback)
        mBinding.toLiveButton.setOnClickListener {
            dismiss()
            playLive(currentPlayback)
        }
        // When the dialog appears, clearing FLAG_NOT_FOCUSABLE lets its window take key focus.
        // changeSystemUiVisibility is then applied to that window.
        dialog?.setOnShowListener {
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            dialog?.window?.let { changeSystemUiVisibility(it,true) }
        }
    }

    override fun onStart() {
        super.onStart()
        dialog.let {
            it?.window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // Dims whatever sits behind the dialog to half strength.
                window.setDimAmount(0.5f)
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    /**
     * 切到直播流
     * @param currentPlayback
     */
    private fun playLive(currentPlayback: VideoScheduleInfo?){
        // A null currentPlayback sends nothing. Otherwise the payload is {"channelid": parent.id},
        // because toString() inside apply is the JSONObject's own.
        currentPlayback?.let {
            JSONObject().apply {
                put("channelid", currentPlayback.parent.id)
                (activity as? BaseWebActivity)?.c2webRequest("player_switch", toString())
            }
        }
    }

    /**
     * 切到下一个回看
     * @param nextPlayback
     */
    private fun playNextPlayback(nextPlayback : VideoScheduleInfo?){
        nextPlayback?.let {
            JSONObject().apply {
                // Carries both ids, such as {"scheduleid": id, "channelid": parent.id}, so the
                // host can pick the replay within its channel.
                put("scheduleid", nextPlayback.id)
                put("channelid", nextPlayback.parent.id)
                (activity as? BaseWebActivity)?.c2webRequest("player_switch", toString())
            }
        }
    }
}
