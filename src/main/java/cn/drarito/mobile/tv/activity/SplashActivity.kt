/*
 * Shows a splash advert during a countdown, then opens WebEntryActivity, unless a uitv deep link
 * sends the user there first. subscribeUi observes the advert from SplashViewModel and shows one
 * of three things: an image, a cached video on the SurfaceView, or the bundled default picture.
 * Each route ends by posting the first countdown tick to the MessageHandler. The countdown, the
 * skip label and the deep link all leave through startActivity plus finish. releaseMp in onStop
 * and onDestroy frees the MediaPlayer, and onDestroy also clears pending ticks.
 */
package cn.drarito.mobile.tv.activity

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.databinding.SplashLayoutBinding
import cn.drarito.mobile.tv.utils.AppPreferences
import cn.drarito.mobile.tv.utils.ClickFilter
import cn.drarito.mobile.tv.utils.DownloadCache
import cn.drarito.mobile.tv.viewmodel.SplashViewModel
import com.bumptech.glide.Glide
import handler.MessageHandler
import java.io.File
import java.util.UUID
import kotlin.system.exitProcess

class SplashActivity : FragmentActivity(),
    SurfaceHolder.Callback {

    /**
     * Lazy, so the handler is built on first use, after callBack below has been initialised.
     */
    private val handler: MessageHandler by lazy { MessageHandler(callBack) }
    private val callBack = Handler.Callback { msg ->
        when (msg.what) {
            // One tick per second. removeMessages keeps at most one tick pending, and navigation
            // happens once the count reaches 0 or below.
            MSG_COUNTDOWN_TICK -> {
                handler.removeMessages(MSG_COUNTDOWN_TICK)
                // With adShowTime 5, the first tick shows 4 and each later tick follows 1000 ms
                // after the previous one, so the fifth tick shows 0 and navigates.
                adShowTime--
                binding?.splashTvTime?.text = adShowTime.toString()
                if (adShowTime <= 0) {
                    toEntryActivity()
                } else {
                    handler.sendMessageDelayed(MSG_COUNTDOWN_TICK, 1000)
                }
                true
            }

            else -> false
        }
    }

    /**
     * Creates and stores a random UUID only when no client_id is saved yet, so later launches keep
     * the same value.
     */
    private fun generateClientId() {
        var clientId = AppPreferences.getInstance(this).getString("client_id", null)
        if (clientId.isNullOrEmpty()) {
            clientId = UUID.randomUUID().toString()
            Logger.debugOnly("clientId=null,generate client_id=$clientId")
            AppPreferences.getInstance(this).putString("client_id", clientId)
        }
    }

    private fun parseDeepLink(intent: Intent?) {
        val action = intent?.action
        if (Intent.ACTION_VIEW == action) {
            val uri = intent?.data
            if (uri != null) {
                val scheme = uri.scheme
                val host = uri.host
                if ("uitv" == scheme && "open.mobile" == host) {
                    val wid = uri.getQueryParameter("wid")
                    val uid = uri.getQueryParameter("uid")
                    if (wid != null && wid.isNotEmpty()
                            && uid != null && uid.isNotEmpty()){
                        startActivity(Intent(this, WebEntryActivity::class.java).apply {
                            putExtra("wid", wid)
                            putExtra("uid", uid)
                        })
                        finish()
                    }
                }
            }
        }
    }

    /**
     * onStop and onDestroy both call this, and setting mp to null turns the second call into a
     * no-op. It also lets surfaceCreated build a fresh player.
     */
    private fun releaseMp() {
        mp?.pause()
        mp?.stop()
        mp?.release()
        mp = null
    }

    private var viewModel: SplashViewModel? = null
    private var binding: SplashLayoutBinding? = null
    /**
     * Seconds left on the countdown; the advert's materialTime or the video's length replaces this
     * default.
     */
    private var adShowTime = 5
    private var mp: MediaPlayer? = null
    private var file: File? = null

    /**
     * Fallback used when there is no advert, the advert has an unmatched type, or the video fails.
     * It counts down from the current adShowTime.
     */
    private fun showDefAd() {
        binding!!.adVideo.visibility = View.GONE
        binding!!.adPic.visibility = View.VISIBLE
        Glide.with(this).load(R.drawable.splash).into(binding!!.adPic)
        handler.sendMessage(MSG_COUNTDOWN_TICK)
    }

    private fun subscribeUi() {
        viewModel = ViewModelProvider(this)[SplashViewModel::class.java]
        viewModel!!.adLiveData?.observe(this) {
            if (it != null) {
                // If reading materialTime throws, the countdown falls back to 5 seconds.
                adShowTime = try {
                    it.materialTime
                } catch (e: Exception) {
                    5
                }
                when (it.adType) {
                    12 -> {
                        binding!!.adVideo.visibility = View.GONE
                        Glide.with(this)
                            .load(it.materialPath)
                            .error(R.drawable.splash)
                            .into(binding!!.adPic)
                        handler.sendMessage(MSG_COUNTDOWN_TICK)
                    }

                    // This branch waits for the surface: surfaceCreated plays the cached file and
                    // starts the countdown only once the player is prepared.
                    20 -> {
                        binding!!.adPic.visibility = View.GONE
                        file = DownloadCache.getInstance().getExistingFile(
                            this,
                            it.materialPath,
                            null
                        )
                        binding!!.adVideo.holder.addCallback(this)
                    }

                    else -> showDefAd()
                }
            } else {
                showDefAd()
            }
            // Runs for every branch, so the label shows the starting count before the first tick.
            binding?.splashTvTime?.text = adShowTime.toString()
        }
        binding?.splashTvTime?.setOnClickListener {
            if (!ClickFilter.isFastClick()) {
                toEntryActivity()
            }
        }
        viewModel?.loadAd(this)
        viewModel?.checkLanguage(this)
        viewModel?.initFromManifest(this)
        viewModel?.createShortsTid(this)
    }

    private fun toEntryActivity() {
        startActivity(Intent(this, WebEntryActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When this activity is not the root of its task, only a uitv link may continue; any other
        // launch closes the splash at once.
        if (!isTaskRoot) {
            val uri = intent?.data
            val scheme = uri?.scheme
            if (scheme != "uitv") {
                finish()
                return
            }
        }
        Logger.debugOnly("uri=${intent.data}")
        binding = SplashLayoutBinding.inflate(layoutInflater)
        // subscribeUi dereferences binding, so inflation has to happen first; the view is attached
        // afterwards.
        subscribeUi()
        setContentView(binding!!.root)
        parseDeepLink(intent)
        generateClientId()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeAllCallbacks(null)
        releaseMp()
    }

    /**
     * Back ends the whole process with exitProcess(0) rather than only this activity.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            exitProcess(0)
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        parseDeepLink(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStop() {
        super.onStop()
        releaseMp()
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int
    ) {

    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {

    }

    /**
     * Reuses the player if one exists; reset clears any earlier state before the new data source
     * is set.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (mp == null) {
            mp = MediaPlayer()
        }
        mp!!.apply {
            reset()
            setDisplay(holder)
            setOnPreparedListener { mp ->
                adShowTime = mp.duration / 1000
                mp.start()
                handler.sendMessage(MSG_COUNTDOWN_TICK)
            }
            // Returning true marks the error as handled, and the default picture takes over.
            setOnErrorListener { _, _, _ ->
                Log.d(TAG, "advert mp playback error")
                showDefAd()
                true
            }
            // file comes from DownloadCache in the type 20 branch. Any failure here, including a
            // null file, falls back to the default picture.
            try {
                setDataSource(file!!.path)
            } catch (e: Exception) {
                Log.d(TAG, "advert mp setDatasource error")
                e.printStackTrace()
                showDefAd()
                return
            }
            try {
                prepareAsync()
            } catch (e: Exception) {
                Log.d(TAG, "advert mp setDatasource error")
                e.printStackTrace()
                showDefAd()
                return
            }
            setOnCompletionListener {
                it.stop()
            }
        }
    }

    companion object {
        private const val TAG = "itvapp.SplashActivity"
        private const val MSG_COUNTDOWN_TICK = 1
    }
}
