/*
 * Lets the user say a channel name or number and switches the connected box to that channel. The
 * channel list is requested when the fragment starts and arrives through success. A tap checks the
 * box connection and the RECORD_AUDIO permission, then launches the speech recognizer. The first
 * result goes to switchChannel, which tries an exact match and then a containment match. It plays
 * the matched id through SmartManager and shows a message that hides after two seconds.
 */
package cn.drarito.mobile.tv.fragment

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognizerIntent
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.base.BaseActivity
import cn.drarito.mobile.tv.base.BaseDataBindingFragment
import cn.drarito.mobile.tv.databinding.FragmentVoiceBinding
import cn.drarito.mobile.tv.utils.ChannelManager
import cn.drarito.mobile.tv.utils.MediaLoader
import cn.drarito.mobile.tv.utils.SmartManager
import cn.drarito.mobile.tv.viewmodel.base.BaseModel
import config.AppConfig
import handler.MessageHandler
import java.util.Locale

class VoiceThFragment : BaseDataBindingFragment<FragmentVoiceBinding, BaseModel>(),
    ChannelManager.ChannelCallback {
    /**
     * Stays null until success delivers the channels; switchChannel refuses to match before then,
     * and getChannelId's non-null assertions rely on that check.
     */
    private var allChannelList: List<VideoDetailInfo>? = null
    /**
     * Name of the last channel getChannelId matched, written there as a side effect and read by
     * switchChannel for the confirmation message.
     */
    private var currentChannel: String = ""
    private val voiceHandler = MessageHandler()
    private val click: View.OnClickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.imageBtn -> {
                // When the box is not connected, this tap only starts the connection; recognition
                // starts on a later tap.
                if (!SmartManager.getInstance().isConnected()) {
                    MediaLoader.ensureBoxConnected(activity)
                    return@OnClickListener
                }
                startVoiceRecognitionActivity()
            }
            else -> {}
        }
    }
    /**
     * Removes dashes, underscores, spaces, and ASCII and full-width parentheses and commas, then
     * uppercases, so "CCTV-1 (HD)" becomes "CCTV1HD" for comparison with the uppercased spoken
     * text.
     */
    private fun normalizeName(channelName: String): String {
        return channelName.replace("-", "")
            .replace("_", "")
            .replace("(", "")
            .replace(")", "")
            .replace("（", "")
            .replace("）", "")
            .replace(" ", "")
            .replace(",", "")
            .replace("，", "")
            .uppercase(Locale.getDefault())
    }

    override fun initData() {
        mBinding.imageView.setOnClickListener(click)
        // The channel list that switchChannel matches against arrives in success().
        ChannelManager.getInstance().requestChannels(this)
    }


    private fun startVoiceRecognitionActivity() {
        val context: FragmentActivity = activity ?: return
        // 检查RECORD_AUDIO权限状态
        val permission: Int =
            ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO")
        // Without the permission this call only asks for it and returns; the recognizer is not
        // launched on this tap.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // 请求RECORD_AUDIO权限
            ActivityCompat.requestPermissions(
                context,
                arrayOf("android.permission.RECORD_AUDIO"),
                BaseActivity.MICROPHONE_PERMISSION_REQUEST_CODE
            )
            return
        }

        // 尝试启动语音识别活动
        try {
            // launch throws when no installed app handles the recognize-speech action, and that
            // case ends in the catch below.
            val intent = Intent("android.speech.action.RECOGNIZE_SPEECH")
            intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
            intent.putExtra("android.speech.extra.PROMPT", "Start Speech")
            intent.putExtra("android.speech.extra.LANGUAGE", getLanguage())
            // 启动语音识别活动
            launcher.launch(intent)
        } catch (e: Exception) {
            Log.d("itvapp", "voice error")
            Toast.makeText(context, "Please install Google Voice Search", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Registered in a property initializer, so it runs while the fragment is constructed and
     * before it starts, as the Activity Result API requires. A cancelled or failed recognition
     * gives a non-OK code and is ignored without a message.
     */
    private val launcher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            // 处理语音识别的结果
            if (result.getResultCode() == Activity.RESULT_OK) {
                val data = result.getData()
                val resultList =
                    data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                // 获取第一条识别结果
                if (resultList != null && resultList.isNotEmpty()) {
                    // Only the top-ranked alternative is used; the other alternatives are dropped.
                    val text = resultList[0]
                    Log.d("itvapp", "voice result=$text")
                    // 切换到相应的频道
                    switchChannel(text)
                } else {
                    Log.d("itvapp", "voice result error")
                }
            }
        }

    private fun switchChannel(text: String) {
        if (allChannelList == null) {
            Log.i(TAG, "allChannelList is null,cannot switChannel")
            return
        }
        // 初始化变量，用于存储频道的ID
        var id: String? = null
        // 将识别到的文本转换为大写，并尝试匹配频道ID
        var matchedId = getChannelId(text.uppercase(Locale.getDefault()), 1)

        // 如果未找到ID，则继续尝试
        if (matchedId == null) {
            // Containment matching runs only when no channel's normalized name or number equals
            // the whole text.
            matchedId = getChannelId(text.uppercase(Locale.getDefault()), 2)
        }
        id = matchedId

        // 如果找到了ID，则切换频道
        if (id != null) {
            SmartManager.getInstance().play(id, "", "", "0")
            // Reads currentChannel, which the successful getChannelId call above has just set.
            activity?.let { toastMsg(it.resources.getString(R.string.push_switched_to) + " " + currentChannel) }
            Log.d("itvapp", "voice switch channel id=$id")
        } else {
            activity?.let {
                toastMsg(it.resources.getString(R.string.push_no_content_matched))
            }
        }
    }

    private fun toastMsg(str: String) {
        mBinding.textView.text = str
        mBinding.linearLayout.visibility = View.VISIBLE
        // Hides the overlay again 2000 ms later through voiceHandler.
        voiceHandler.runDelayed(Runnable {
            mBinding.linearLayout.visibility = View.INVISIBLE
        }, 2000)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun success(list: List<VideoDetailInfo>) {
        this.allChannelList = list
    }

    override fun failure(e: Throwable) {

    }

    /**
     * Returns the id of the first channel in list order that matches, or null; an empty result
     * never enters the loop. Mode 1 checks only the whole text against normalized names or
     * numbers, ignoring case, because it breaks after the first pass. Mode 2 tries the text and
     * then each shorter prefix down to one character, checking every channel for containment
     * before shortening: for "CCTV13X" it tries "CCTV13X", then "CCTV13", and so on. Requires
     * allChannelList to be non-null.
     */
    fun getChannelId(result: String, mode: Int): String? {
        var prefix: String
        // 遍历输入字符串的每个字符
        for (i in 0..<result.length) {
            // 从字符串的开头截取子字符串
            prefix = result.substring(0, result.length - i)
            Log.d("itvapp", "result string temp=$prefix")
            for (j in allChannelList!!.indices) {
                val channel = allChannelList!!.get(j)
                val normalizedName = normalizeName(channel.name)
                if (mode == 1 && (normalizedName.equals(prefix, ignoreCase = true) || channel.number.equals(prefix, ignoreCase = true))) {
                    currentChannel = channel.name
                    return channel.id
                }
                if (mode == 2 && (normalizedName.contains(prefix) || channel.number.uppercase(Locale.getDefault()).contains(prefix))) {
                    currentChannel = channel.name
                    return channel.id
                }
            }
            if (mode == 1) {
                break
            }
        }
        return null
    }

    /**
     * Maps AppConfig's language name, ignoring case, to a recognizer language: chinese to zh,
     * thailand to th, and any other value, including null, to en.
     */
    fun getLanguage(): String {
        val currentLanguage = AppConfig.getLanguageName()

        var voiceLanguage: String
        if ("chinese".equals(currentLanguage, ignoreCase = true)) {
            voiceLanguage = "zh"
        } else if ("thailand".equals(currentLanguage, ignoreCase = true)) {
            voiceLanguage = "th"
        } else {
            voiceLanguage = "en"
        }
        return voiceLanguage
    }

    companion object {
        private const val TAG = "itvapp.recognize"
    }

    override fun initDataBinding(): FragmentVoiceBinding {
        return FragmentVoiceBinding.inflate(layoutInflater)
    }
}
