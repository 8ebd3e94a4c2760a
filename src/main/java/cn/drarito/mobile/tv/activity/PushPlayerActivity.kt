/*
 * Remote-controls playback of a list of local audio or video files on a connected set-top box
 * through SMART. onCreate reads the list, start index and music flag from the intent, wires the
 * buttons and two seek bars, and registers a box listener, but it does not push anything itself.
 * User actions go out as SMART calls (seek, setVolume, pause, resume, push), and the box's
 * callbacks update the progress bar, time text, play icon and volume bar. The flags
 * isProgressSeek, isVolSeek and isSetStbVol stop user drags and box reports from overwriting each
 * other. onDestroy removes the listener and stops the push.
 */
package cn.drarito.mobile.tv.activity

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.base.BaseActivity
import cn.drarito.mobile.tv.fragment.PushFragment.Companion.SMART
import cn.drarito.mobile.tv.model.PhotoModel
import cn.drarito.mobile.tv.utils.MediaLoader
import cn.drarito.mobile.tv.utils.SmartManager
import cn.drarito.mobile.tv.utils.StoragePaths
import com.bumptech.glide.Glide
import com.jaldelio.playProxy.ProxyManager
import telvirix.Session
import time.TimeUtils

class PushPlayerActivity : BaseActivity(), View.OnClickListener {
    /**
     * Media list from the intent; while it is null, setTitle and pushUrl do nothing.
     */
    private var models: ArrayList<PhotoModel>? = null
    private var isMusic: Boolean = false
    /**
     * Position in models; pushUrl pulls it back into 0..size-1 when next or previous steps past
     * either end.
     */
    var index: Int = 0
    /**
     * Set while the user drags the progress bar and cleared by onSTBPlay; while true,
     * onSTBPosition leaves the bar and time text alone so box reports don't yank the thumb back.
     */
    var isProgressSeek: Boolean = false
    /**
     * True for 1 s after each volume change so onSTBVolume cannot move the bar mid-drag.
     */
    var isVolSeek: Boolean = false
    var seekBar: SeekBar? = null
    var volSeek: SeekBar? = null

    var textTime: TextView? = null
    private var textTitle: TextView? = null
    var imageViewPlay: ImageView? = null
    /**
     * Set by onSTBStop; the next play click then re-pushes the current item instead of resuming.
     */
    var isVideoStop: Boolean = false

    /**
     * Next and previous ignore clicks within 2000 ms of the last accepted one.
     */
    var lastClickTime: Long = 0

    /**
     * Volume bar range, 10 times the device's music-stream maximum (15 steps gives 150); stays 100
     * until initVolSeek runs.
     */
    var volMax = 100

    /**
     * When false, programmatic bar changes are not sent back to the box; onSTBVolume clears it and
     * the volume keys set it again so their changes are sent.
     */
    var isSetStbVol = true

    val volSeekHandler = Handler(Looper.getMainLooper())

    /**
     * First session in SMART.connectedStbs, or null when none; used only to choose the network
     * icon.
     */
    private val connectInfo: Session?
        get() {
            val sessions = SMART.connectedStbs
            return if (sessions.size > 0) sessions.iterator().next() else null
        }

    /**
     * 初始化 VolSeek
     */
    private fun initVolSeek() {
        val maxValue = (getSystemService(Context.AUDIO_SERVICE) as AudioManager).getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        volMax = 10 * maxValue
        volSeek?.max = volMax
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_push_player)

        // Keeps the phone screen on while this controller is shown.
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        models = intent.getParcelableArrayListExtra<PhotoModel>("models")
        isMusic = intent.getBooleanExtra("isMusic", false)
        index = intent.getIntExtra("index", 0)

        val netTypeImageView = findViewById<View>(R.id.net_type_pushPlayer) as ImageView
        seekBar = findViewById<SeekBar>(R.id.progress)
        volSeek = findViewById<SeekBar>(R.id.push_player_vol_seek)
        textTime = findViewById<TextView>(R.id.textTime)
        textTitle = findViewById<TextView>(R.id.textTitle)
        val titleText = findViewById<TextView>(R.id.title)!!
        imageViewPlay = findViewById<ImageView>(R.id.btnPlay)
        val imageViewBigIcon = findViewById<ImageView>(R.id.imageViewBigIcon)!!
        imageViewPlay?.setOnClickListener(this)
        findViewById<View>(R.id.btnPre)!!.setOnClickListener(this)
        findViewById<View>(R.id.btnNext)!!.setOnClickListener(this)

        findViewById<View>(R.id.remoteControl_back_img)!!.setOnClickListener(this)
        imageViewPlay?.setImageResource(R.drawable.push_pause)
        initVolSeek()
        // Registered before the seek listeners; onDestroy removes it.
        SMART.addPushListener(smartPlayCallback())
        seekBar?.setOnSeekBarChangeListener(onProgressChangeListener())
        volSeek?.setOnSeekBarChangeListener(onVolumeChangeListener())

        if (isMusic) {
            titleText.setText(R.string.remote_control_push_music_title_txt)
            imageViewBigIcon.setBackgroundResource(R.drawable.push_bg_music)
        } else {
            // Video mode loads a picture from the current item's file path, falling back to the
            // video background.
            val model = if (models != null) models!![index] else null
            titleText.setText(R.string.remote_control_push_video_title_txt)
            Glide.with(this@PushPlayerActivity)
                .load(model?.path)
                .placeholder(R.drawable.push_bg_video)
                .error(R.drawable.push_bg_video)
                .into(imageViewBigIcon)
        }

        // Set title
        setTitle()

        // Local icon when a box session exists, otherwise the global icon.
        if (connectInfo != null) {
            netTypeImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_push_local))
        } else {
            netTypeImageView.setBackgroundResource(R.drawable.ic_push_global)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 退出时释放手机端的资源
        SMART.removePushListener()
        // Stops playback on the box when leaving, not just the listener.
        SMART.pushStop()
    }

    /**
     * 进度条改变监听
     */
    private fun onProgressChangeListener(): SeekBar.OnSeekBarChangeListener {
        return object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Slider movement is ignored while disconnected. Releasing the thumb then triggers
                // MediaLoader.ensureBoxConnected instead of a seek.
                if (!SMART.isConnected) {
                    return
                }
                if (fromUser) {
                    // 更新时间
                    isProgressSeek = true
                    val time = textTime?.text.toString()
                    val currentTime = TimeUtils.formatMillis(progress)
                    // Keeps the "/duration" tail of the current text: "A/B" becomes newTime +
                    // "/B"; with no slash only the new time is shown.
                    val resultTime = if (time.contains('/')) time.substring(time.indexOf('/')) else ""
                    textTime?.text = currentTime + resultTime
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (!SMART.isConnected) {
                    MediaLoader.ensureBoxConnected(this@PushPlayerActivity)
                    return
                }
                // Sends the thumb position in the same units the box reports, since onSTBPosition
                // sets the bar's max to the duration.
                SMART.seek(seekBar.progress)
            }
        }
    }

    /**
     * 音量调节监听
     */
    private fun onVolumeChangeListener(): SeekBar.OnSeekBarChangeListener {
        return object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!SMART.isConnected) {
                    return
                }
                // Passes user drags, and programmatic changes made while isSetStbVol is true (the
                // volume keys).
                if (isSetStbVol || fromUser) {
                    isVolSeek = true
                    // 先删除
                    volSeekHandler.removeCallbacks(volSeekCompleteRun)
                    // 取消操作状态(1s后自动收变成false)
                    volSeekHandler.postDelayed(volSeekCompleteRun, 1000)
                    // 设置盒子音量
                    SMART.setVolume(progress * 100 / volMax)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (!SMART.isConnected) {
                    MediaLoader.ensureBoxConnected(this@PushPlayerActivity)
                    return
                }
            }
        }
    }

    override fun onClick(v: View) {
        // Every button, back included, first requires a connected box.
        if (!SMART.isConnected) {
            MediaLoader.ensureBoxConnected(this@PushPlayerActivity)
            return
        }
        val id = v.id
        if (id == R.id.btnPlay) {
            Logger.d(PushPlayerActivity::class.simpleName, "btnPlay")
            // Stopped media is pushed again; otherwise the click toggles between pause and resume
            // and swaps the icon.
            if (isVideoStop) {
                pushUrl()
            } else if (isPlaying) {
                isPlaying = false
                SMART.sendPause()
                imageViewPlay?.setImageResource(R.drawable.push_play)
            } else {
                SMART.resume()
                isPlaying = true
                imageViewPlay?.setImageResource(R.drawable.push_pause)
            }
        } else if (id == R.id.btnNext) {
            if (System.currentTimeMillis() - lastClickTime > 2000) {
                index++
                pushUrl()
                lastClickTime = System.currentTimeMillis()
                Logger.d(PushPlayerActivity::class.simpleName, "btnNext")
            }
        } else if (id == R.id.btnPre) {
            if (System.currentTimeMillis() - lastClickTime > 2000) {
                index--
                pushUrl()
                lastClickTime = System.currentTimeMillis()
                Logger.d(PushPlayerActivity::class.simpleName, "btnPre")
            }
        } else if (id == R.id.remoteControl_back_img) {
            // Same exit path as onBackPressed.
            SMART.setCheckStop(false)
            finish()
        }
    }

    /**
     * 设置标题
     */
    private fun setTitle() {
        if (models != null) {
            textTitle?.text = models!![index].title
        }
    }

    /**
     * 地址转换发送
     */
    private fun pushUrl() {
        if (models != null) {
            val max = models!!.size
            // Stepping past either end shows a toast, clamps index and pushes nothing.
            if (index >= max) {
                Toast.makeText(this, R.string.remote_control_push_last_media, Toast.LENGTH_SHORT).show()
                index = max - 1
                return
            } else if (index < 0) {
                Toast.makeText(this, R.string.remote_control_push_first_media, Toast.LENGTH_SHORT).show()
                index = 0
                return
            }

            if (!SMART.isConnected) {
                MediaLoader.ensureBoxConnected(this@PushPlayerActivity)
                return
            }
            isVideoStop = false
            isPlaying = true
            imageViewPlay?.setImageResource(R.drawable.push_pause)
            // The play button stays disabled until onSTBPlay re-enables it.
            imageViewPlay?.isClickable = false
            val photoPath = models!![index].path
            // Builds a proxy URL from the file URL, the local IP and a type of "audio/" or
            // "video/" plus the text after the last dot: "/sdcard/a.mp3" gives "audio/mp3".
            val photoUrl = "file://" + photoPath


            var url = ""
            if (isMusic) {
                url = ProxyManager.getInstance().buildFixedUrl(photoUrl,
                    StoragePaths.getLocalIpAddress(), "audio/" + photoPath?.substring(photoPath.lastIndexOf(".") + 1))
            } else {
                url = ProxyManager.getInstance().buildFixedUrl(photoUrl,
                    StoragePaths.getLocalIpAddress(), "video/" + photoPath?.substring(photoPath.lastIndexOf(".") + 1))
            }

            Logger.d(PushPlayerActivity::class.simpleName, "url=" + url)
            if (!isMusic) {
                SMART.pushVideo(url)
            } else {
                SMART.pushMusic(url)

            }

            // Set title
            setTitle()

        }

    }

    override fun onBackPressed() {
        SMART.setCheckStop(false)
        finish()
    }

    /**
     * 机顶盒状态监听
     */
    private fun smartPlayCallback(): SmartManager.StbPlayListener {
        return object : SmartManager.StbPlayListener {

            override fun pushStart() {

            }

            override fun pushEnd() {

            }

            /**
             * The box reports position and duration; the bar's max follows the duration on each
             * report.
             */
            override fun onSTBPosition(position: Int, available: Int, duration: Int) {
                Logger.d(PushPlayerActivity::class.simpleName, "position=" + position + ",duration=" + duration)
                if (!isProgressSeek) {
                    seekBar?.max = duration
                    seekBar?.progress = position
                    val currentTime: String
                    currentTime = TimeUtils.formatMillis(position) + "/" + TimeUtils.formatMillis(duration)
                    textTime?.text = currentTime
                }
            }

            /**
             * Resets the bar and shows zero time, and marks playback stopped so play re-pushes.
             */
            override fun onSTBStop() {
                seekBar?.progress = 0
                val currentTime: String
                currentTime = TimeUtils.formatMillis(0) + "/" + TimeUtils.formatMillis(0)
                textTime?.text = currentTime
                Logger.d(PushPlayerActivity::class.java.simpleName, "onSTBStop")
                isVideoStop = true
                imageViewPlay?.setImageResource(R.drawable.push_play)
            }

            override fun onSTBPlay() {
                // Playback has started on the box, so position reports may drive the bar again.
                isProgressSeek = false
                imageViewPlay!!.isClickable = true
            }

            override fun onSTBPlaying() {

            }

            override fun onSTBPause() {

            }

            override fun onSTBBuffering() {

            }

            override fun onSTBError() {

            }

            /**
             * Converts the box percentage to bar units: value 40 with volMax 150 gives 60;
             * clearing isSetStbVol first keeps the change from being sent back.
             */
            override fun onSTBVolume(value: Int) {
                if (!isVolSeek) {
                    isSetStbVol = false
                    volSeek?.progress = volMax * value / 100
                }
            }
        }
    }

    /**
     * 音量调节操作
     */
    var volSeekCompleteRun: Runnable = Runnable { isVolSeek = false }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // 调节音量
        when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (volSeek != null && event.action == KeyEvent.ACTION_DOWN) {
                    // volSeek.max equals volMax after initVolSeek, so the step is 1 * 5 = 5 bar
                    // units; SeekBar clamps values outside 0..max.
                    val progress = volSeek!!.progress + volSeek!!.max / volMax * 5
                    // 同步手机和盒子的音量
                    isSetStbVol = true
                    volSeek!!.progress = progress
                }
                // Consumes both key actions, so the phone's own volume is not changed on this
                // screen.
                return true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (volSeek != null && event.action == KeyEvent.ACTION_DOWN) {
                    val progress = volSeek!!.progress - volSeek!!.max / volMax * 5
                    // 同步手机和盒子的音量
                    isSetStbVol = true
                    volSeek!!.progress = progress
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    companion object {
        /**
         * Kept in the companion object, so the value carries over between instances of this
         * activity; it starts as true.
         */
        var isPlaying: Boolean = true
    }
}
