/*
 * Hosts several TV remote-control tools (key pad, mouse pad, keyboard, media push, voice) in one
 * screen, swapping a fragment into the content frame whenever the bottom radio group changes.
 * Commands from those tools and from this activity's own buttons go through push(), which sends
 * them over the SmartManager session when a set-top box is connected locally, or turns them into
 * parameter maps sent over MQTT when no box was found on the network. The shared SmartManager
 * playState (NONE, LOCAL, MQTT) acts as the connection status: STB listener callbacks, network
 * changes and MQTT replies update it, and autoCheckPushType redraws the header icon and text from
 * it. initData must run first to register the tab and STB listeners and select the default tab,
 * while onResume adds the network listener that onDestroy removes.
 */
package cn.drarito.mobile.tv.activity

import android.Manifest
import android.app.Instrumentation
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.RadioGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import cn.drarito.framework.vedio.api.v3.ItvContext
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.base.BaseDataBindingActivity
import cn.drarito.mobile.tv.databinding.ActivityRemoteControlBinding
import cn.drarito.mobile.tv.fragment.KeyboardFragment
import cn.drarito.mobile.tv.fragment.MouseFragment
import cn.drarito.mobile.tv.fragment.PushFragment
import cn.drarito.mobile.tv.fragment.RemoteFragment
import cn.drarito.mobile.tv.fragment.VoiceThFragment
import cn.drarito.mobile.tv.net.NetConnectManager
import cn.drarito.mobile.tv.service.PushService
import cn.drarito.mobile.tv.utils.AppPreferences
import cn.drarito.mobile.tv.utils.DialogHelper
import cn.drarito.mobile.tv.utils.MqttManager
import cn.drarito.mobile.tv.utils.SizeUtil
import cn.drarito.mobile.tv.utils.SmartManager
import cn.drarito.mobile.tv.viewmodel.base.BaseModel
import cn.drarito.mobile.tv.widget.MessageDialog
import kotlin.math.abs
import kotlin.math.roundToInt
import telvirix.ServerInfo
import telvirix.Session
import player.PlayState
import upnp.UpnpKeys.KeyCode

class RemoteControlActivity : BaseDataBindingActivity<ActivityRemoteControlBinding, BaseModel>(), RadioGroup.OnCheckedChangeListener, SmartManager.StbConnectListener {
    /**
     * Fragment last instantiated for the content frame; each tab change overwrites it, and it is
     * committed only when non-null.
     */
    private var fragment: Fragment? = null
    /**
     * Set to true when an MQTT send gets a box receipt and cleared on every touch release; push
     * type 4 checks it to decide whether a mouse move is sent at once or through the shared params
     * path.
     */
    var isMouseIsConnect = false
    /**
     * Point the next mouse delta is measured from; it moves only after a move passes the
     * threshold, so small moves add up until they cross it.
     */
    private var preX = 0f
    private var preY = 0f
    var x = 0f
    var y = 0f
    /**
     * Stays true from ACTION_DOWN until a move passes the threshold; ACTION_UP sends a click key
     * only while it is still true.
     */
    private var isClick = true
    /**
     * Divisor that turns raw touch deltas into mouse steps; it stays 1, leaving deltas unscaled,
     * unless the mouse tab is visible when initData runs.
     */
    private var density = 1f

    /**
     * On network gain the local box search restarts; on loss the search stops, state drops to NONE
     * and the header is redrawn on the UI thread because it touches views.
     */
    private val netAvailableListener: (Boolean) -> Unit = { isAvailable: Boolean ->
        if (isAvailable) {
            Log.d("itvapp.smart", "onNetChange isAvailable=true,smartPlay startSearch")
            SmartManager.getInstance().startSearch(this@RemoteControlActivity)
        } else {
            Log.d("itvapp.smart", "onNetChange isAvailable=false,smartPlay stop")
            SmartManager.getInstance().stopSearch()
            getSmart().playState = PlayState.NONE
            runOnUiThread { autoCheckPushType() }
        }
    }

    // 权限请求
    // Below Code If you want to add image or video or audio
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private val PERMISSIONS = arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_AUDIO
    )

    /**
     * Registered while the activity is being constructed, as the Activity Result API requires;
     * getOrDefault treats a permission missing from the result as denied, and the push tab opens
     * only if all three are granted.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private val activityResultLauncherImageAudioVideo = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions: Map<String, Boolean> ->
        val readImagesPermission =
            permissions.getOrDefault(Manifest.permission.READ_MEDIA_IMAGES, false)!!
        val readAudioPermission =
            permissions.getOrDefault(Manifest.permission.READ_MEDIA_AUDIO, false)!!
        val readVideoPermission =
            permissions.getOrDefault(Manifest.permission.READ_MEDIA_VIDEO, false)!!
        if (readAudioPermission && readImagesPermission && readVideoPermission) {
            mBinding.titleText.setText(R.string.remote_control_push_txt)
            fragment = supportFragmentManager.fragmentFactory
                .instantiate(classLoader, PushFragment::class.java.name)
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.remote_control_content_frame, fragment!!)
            fragmentTransaction.commit()
        } else {
            Toast.makeText(applicationContext, "Permissions Denied", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shared listener for the header, the mouse buttons and the tip overlays, dispatched by view
     * id.
     */
    private var click = View.OnClickListener { v ->
        val id = v.id
        if (id == R.id.remoteControl_back_img) {
            // Injects a BACK key event from a worker thread because Instrumentation does not allow
            // sendKeyDownUpSync on the main thread; if injection throws, the activity is simply
            // finished.
            object : Thread() {
                override fun run() {
                    try {
                        val inst = Instrumentation()
                        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK)
                    } catch (e: Exception) {
                        finish()
                        Log.e("Exception when onBack", e.toString())
                    }
                }
            }.start()
        } else if (id == R.id.remote_control_mouse_menu_btn) {
            // Menu, home and back are sent as push type 1, which parses the command text with
            // toInt.
            push(1, KeyCode.MENU.toString())
        } else if (id == R.id.remote_control_mouse_home_btn) {
            push(1, KeyCode.HOME.toString())
        } else if (id == R.id.remote_control_mouse_back_btn) {
            push(1, KeyCode.BACK.toString())
        } else if (id == R.id.remote_control_mouse_tip_lay) {
            // Tip overlays are shown only on the first visit to their tab and hide when tapped.
            findViewById<View>(R.id.remote_control_mouse_tip_lay)!!.visibility =
                View.GONE
        } else if (id == R.id.remote_control_keyboard_tip_lay) {
            findViewById<View>(R.id.remote_control_keyboard_tip_lay)!!.visibility =
                View.GONE
        } else if (id == R.id.remote_control_choose_more) {
            // The header "choose more" text either opens the box list or starts an MQTT probe,
            // depending on what has been found.
            stbConnectCheck()
        }
    }

    /**
     * Maps playState to the header: LOCAL shows the local icon and "connected", MQTT shows the
     * global icon and "connected", and NONE or any other state clears the icon and shows the
     * choose-more prompt.
     */
    private fun autoCheckPushType() {
        when (getSmart().playState) {
            PlayState.LOCAL -> {
                mBinding.pushTypeImage.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_push_local
                    )
                )
                mBinding.chooseMoreText.setText(resources.getString(R.string.remote_control_connected))
            }

            PlayState.MQTT -> {
                mBinding.chooseMoreText.setText(resources.getString(R.string.remote_control_connected))
                mBinding.pushTypeImage.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_push_global
                    )
                )
            }

            else -> {
                mBinding.pushTypeImage.setImageDrawable(null)
                mBinding.chooseMoreText.setText(resources.getString(R.string.remote_control_choose_more))
            }
        }
    }

    /**
     * Stops at the first permission not granted; an empty array counts as all granted.
     */
    private fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    private fun showStbList() {
        startActivity(Intent(this, STBListActivity::class.java))
    }

    /**
     * stb connect state check
     * check if connected
     * check if auto connect -> if stb list ok，set device device
     * stb list search fail (mqtt)---> if auto -> fail
     * mqtt-> get Receipt -> ok screen
     */
    private fun stbConnManager() {
        // Auto-connects only to the first found box whose username and password equal the stored
        // user id and password; when nothing matches, state is left unchanged. With no boxes
        // found, an MQTT box-info request decides the state: a receipt sets MQTT, a failure sets
        // NONE.
        if (getSmart().isConnected()) {
            //success
            Log.d("itvapp.remote", "stbConnManager: stb connected")
            autoCheckPushType()
        } else if (getSmart().deviceList.size >= 1 && !getSmart().isConnected()) {
            Log.d("itvapp.remote", "stbConnManager: stb not connected，but ServerList != null")
            val serverList: List<ServerInfo> = getSmart().deviceList
            // Credentials come from the shared context data map; Kotlin == is null-safe, so a
            // missing value matches only a box whose field is also null.
            val userId: String? =
                ItvContext.getAllData()["cn.drarito.api.config.auth.USER_ID"]
            val password: String? =
                ItvContext.getAllData()["cn.drarito.api.config.auth.USER_PWD"]
            for (info in serverList) {
                if (userId == info.username && password == info.password) {
                    // This method does not set playState itself; the onSTBConnect and
                    // onSTBConnectError callbacks below do.
                    getSmart().connect(info)
                    Log.d("itvapp.remote", "stbConnManager:auto connect stb")
                    return
                }
            }
        } else if (getSmart().deviceList.size <= 0 && !getSmart().isConnected()) {
            Log.d("itvapp.remote", "stbConnManager: ，ServerList null，go mqtt")
            MqttManager.getInstance().send(getSmart().buildStbInfoParams(), object : MqttManager.MqttCallback {
                override fun onFail() {
                    getSmart().playState = PlayState.NONE
                    autoCheckPushType()
                }

                override fun onStbReceipt() {
                    getSmart().playState = PlayState.MQTT
                    autoCheckPushType()
                }
            })
        }
    }

    /**
     * Found boxes open the list screen; with no boxes and state NONE an MQTT probe runs and shows
     * a toast on failure; with no boxes while already LOCAL or MQTT, nothing happens.
     */
    private fun stbConnectCheck() {
        if (getSmart().deviceList.size >= 1) {
            showStbList()
        } else if (getSmart().playState == PlayState.NONE && getSmart().deviceList.size <= 0) {
            MqttManager.getInstance().send(getSmart().buildStbInfoParams(), object : MqttManager.MqttCallback {
                override fun onFail() {
                    Toast.makeText(
                        applicationContext,
                        resources.getString(R.string.remote_control_network_disconnect_dialog_txt),
                        Toast.LENGTH_SHORT
                    ).show()
                    getSmart().playState = PlayState.NONE
                    autoCheckPushType()
                }

                override fun onStbReceipt() {
                    getSmart().playState = PlayState.MQTT
                    autoCheckPushType()
                }
            })
        }
    }

    override fun initData() {
        // The tab listener is set before check() below, so selecting the remote tab fires
        // onCheckedChanged and loads RemoteFragment.
        mBinding.navigationRadioGroup.setOnCheckedChangeListener(this)
        getSmart().setStbListener(this)
        PushService.startPush(this)
        // With MQTT already connected, the box connection is settled at once; otherwise the push
        // service is started.
        if (MqttManager.getInstance().isConnected) {
            stbConnManager()
        } else {
            PushService.startPush(this)
        }
        mBinding.navigationRadioGroup.check(R.id.remoteControl_remote_radioBtn)
        mBinding.backImage.setOnClickListener(click)
        mBinding.mouseMenuButton.setOnClickListener(click)
        mBinding.mouseHomeButton.setOnClickListener(click)
        mBinding.mouseBackButton.setOnClickListener(click)
        mBinding.chooseMoreText.setOnClickListener(click)
        // Density is read only when the mouse tab exists, since only mouse deltas use it.
        if (mBinding.mouseRadio.visibility == View.VISIBLE) {
            density = SizeUtil.getDensity(this)
        }
    }

    /**
     * With no boxes found, shows a popup that ignores the back key; its left button cancels it and
     * calls this method again, so the popup returns while the list stays empty, and its
     * right-button handler is empty. With boxes found, opens the list.
     */
    fun isConnect() {
        if (getSmart().deviceList.size <= 0) {
            val pop = DialogHelper.createActionPopup(this, object : MessageDialog.DialogClickListener {
                override fun leftBtnClick(dialog: DialogInterface) {
                    dialog.cancel()
                    isConnect()
                }

                override fun rightBtnClick(dialog: DialogInterface) {
                }
            })
            pop.setBackKeyEnabled(false)
            pop.show()
        } else {
            showStbList()
        }
    }

    /**
     * Every tab change first clears the content frame's click and touch listeners and hides the
     * mouse buttons, so only the mouse tab turns them back on through setTouch. Each tab gets a
     * new fragment instance from the fragment factory.
     */
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        val id = checkedId
        try {
            mBinding.contentFrame.setOnClickListener(null)
            mBinding.contentFrame.setOnTouchListener(null)
            mBinding!!.mouseButtonGroup.visibility = View.GONE
            if (id == R.id.remoteControl_remote_radioBtn) {
                mBinding!!.titleText.setText(R.string.remote_control_title_txt)
                fragment = supportFragmentManager.fragmentFactory
                    .instantiate(classLoader, RemoteFragment::class.java.name)
            } else if (id == R.id.remoteControl_mouse_radioBtn) {
                mBinding!!.titleText.setText(R.string.remote_control_mouse_txt)
                fragment = supportFragmentManager.fragmentFactory
                    .instantiate(classLoader, MouseFragment::class.java.name)
                mBinding!!.mouseButtonGroup.visibility = View.VISIBLE
                // The preference flag defaults to true and is set false after the first display,
                // so the tip shows once per install.
                if (AppPreferences.getInstance(this).getBoolean("mouse_fragment_first", true)) {
                    mBinding!!.mouseTipLayout.visibility = View.VISIBLE
                    mBinding!!.mouseTipLayout.setOnClickListener(click)
                    AppPreferences.getInstance(this).putBoolean("mouse_fragment_first", false)
                }
                setTouch()
            } else if (id == R.id.remoteControl_jianpan_radioBtn) {
                mBinding!!.titleText.setText(R.string.remote_control_jian_pan_txt)
                fragment = supportFragmentManager.fragmentFactory
                    .instantiate(classLoader, KeyboardFragment::class.java.name)
                if (AppPreferences.getInstance(this).getBoolean("keyboard_fragment_first", true)) {
                    mBinding!!.keyboardTipLayout.visibility = View.VISIBLE
                    mBinding!!.keyboardTipLayout.setOnClickListener(click)
                    AppPreferences.getInstance(this).putBoolean("keyboard_fragment_first", false)
                }
            } else if (id == R.id.remoteControl_push_radioBtn) {
                // From Android 13 the push tab needs the three media permissions; a missing one is
                // requested and the launcher result opens the tab. When this method returns early,
                // the push radio stays checked while the earlier fragment stays on screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (!hasPermissions(this, PERMISSIONS)) {
                        activityResultLauncherImageAudioVideo.launch(PERMISSIONS)
                        return
                    } else {
                        mBinding!!.titleText.setText(R.string.remote_control_push_txt)
                        fragment = supportFragmentManager.fragmentFactory
                            .instantiate(classLoader, PushFragment::class.java.name)
                    }
                } else {
                    // Below Android 13 a locally connected box and READ_EXTERNAL_STORAGE are both
                    // required; the storage grant comes back through onStoragePermissionSuccess.
                    if (!smart()!!.isConnected) {
                        Toast.makeText(
                            this,
                            resources.getString(R.string.remote_control_nostb_notify),
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    } else if (ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE),
                            LOCAL_PUSH_STORAGE_PERMISSION_REQUEST_CODE
                        )
                        return
                    } else {
                        mBinding!!.titleText.setText(R.string.remote_control_push_txt)
                        fragment = supportFragmentManager.fragmentFactory
                            .instantiate(classLoader, PushFragment::class.java.name)
                    }
                }
            } else if (id == R.id.remoteControl_voice_radioBtn) {
                mBinding!!.titleText.setText(R.string.push_voice)
                fragment = supportFragmentManager.fragmentFactory
                    .instantiate(classLoader, VoiceThFragment::class.java.name)
            }
            // replace swaps out whatever the content frame holds.
            if (fragment != null) {
                val ft = supportFragmentManager.beginTransaction()
                ft.replace(R.id.remote_control_content_frame, fragment!!)
                ft.commit()
            }
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroy() {
        // Undoes the listeners added in onResume and initData before the activity goes away.
        NetConnectManager.removeNetStatusChangeListener(netAvailableListener)
        getSmart().clearStbListener()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls return it rather than the launch intent.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Added on every resume so network changes update the header while the screen is shown.
        NetConnectManager.addNetStatusChangeListener(netAvailableListener)
        autoCheckPushType()
    }

    /**
     * A local session sets LOCAL; connect errors and disconnects below reset to NONE, and each
     * redraws the header.
     */
    override fun onSTBConnect(info: Session) {
        getSmart().playState = PlayState.LOCAL
        autoCheckPushType()
    }

    override fun onSTBConnectError(exception: Exception) {
        getSmart().playState = PlayState.NONE
        autoCheckPushType()
    }

    override fun onSTBDisconnect(info: Session) {
        getSmart().playState = PlayState.NONE
        autoCheckPushType()
    }

    /**
     * Called once storage is granted below Android 13, and opens the push tab that
     * onCheckedChanged could not open yet.
     */
    override fun onStoragePermissionSuccess() {
        super.onStoragePermissionSuccess()
        mBinding.titleText.setText(R.string.remote_control_push_txt)
        fragment = supportFragmentManager.fragmentFactory
            .instantiate(classLoader, PushFragment::class.java.name)
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.remote_control_content_frame, fragment!!)
        ft.commit()
    }

    /**
     * Command types: 1 key code as an integer string, 2 special key, 3 text, 4 mouse "dx,dy", 5
     * play with four comma-separated parts, 6 voice. State NONE prompts for a box. A local
     * connection sends directly; with no box found, the command is built into MQTT params; boxes
     * found but not connected open the list. Any other type sends nothing.
     */
    fun push(remoteType: Int, command: String) {
        if (getSmart().playState == PlayState.NONE) {
            isConnect()
            return
        }
        Log.d("itvapp.Smart", "$remoteType -->$command")
        if (getSmart().isConnected()) {
            when (remoteType) {
                1 -> getSmart().remote(command.toInt())
                2 -> getSmart().specialKey(command)
                3 -> getSmart().pushText(command)
                4 -> {
                    // Example: "12,-5" gives dx "12" and dy "-5"; a command without a comma throws
                    // here.
                    val dx = command.split(",".toRegex()).toTypedArray()[0]
                    val dy = command.split(",".toRegex()).toTypedArray()[1]
                    getSmart().mouse(dx, dy)
                }

                5 -> {
                    val parts = command.split(",".toRegex()).toTypedArray()
                    // Callers must pass at least four comma-separated parts, or indexing throws.
                    getSmart().play(parts[0], parts[1], parts[2], parts[3])
                }

                6 -> getSmart().voice(command)
            }
        } else if (getSmart().deviceList.size <= 0) {
            var params: Map<String?, String?>? = null
            when (remoteType) {
                1 -> params = getSmart().buildRemoteKeyParams(command.toInt())
                2 -> params = getSmart().buildSpecialKeyParams(command)
                3 -> params = getSmart().buildPushTextParams(command)
                4 -> {
                    if (isMouseIsConnect) {
                        sendMsgMqtt(
                            getSmart().buildMouseParams(
                                command.split(",".toRegex()).toTypedArray()[0],
                                command.split(",".toRegex()).toTypedArray()[1]
                            )
                        )
                    } else {
                        params = getSmart().buildMouseParams(
                            command.split(",".toRegex()).toTypedArray()[0],
                            command.split(",".toRegex()).toTypedArray()[1]
                        )
                    }
                }

                5 -> {
                    val parts = command.split(",".toRegex()).toTypedArray()
                    params = getSmart().buildPlayParams(parts[0], parts[1], parts[2], parts[3])
                }

                6 -> params = getSmart().buildVoiceParams(command)
            }
            // params stays null for type 4 when it was already sent directly, and for unknown
            // types.
            if (params != null) {
                sendMsgMqtt(params)
            }
        } else {
            isConnect()
        }
    }

    override fun initDataBinding(): ActivityRemoteControlBinding {
        return ActivityRemoteControlBinding.inflate(layoutInflater)
    }

    private fun getSmart(): SmartManager {
        return SmartManager.getInstance()
    }

    /**
     * A failure resets state to NONE, clears PushService's last topic, redraws the header and
     * prompts for a box. A receipt marks the mouse as connected and switches to MQTT only when not
     * already there, so repeated mouse moves don't redraw the header.
     */
    private fun sendMsgMqtt(param: Map<String?, String?>) {
        MqttManager.getInstance().send(param, object : MqttManager.MqttCallback {
            override fun onFail() {
                getSmart().playState = PlayState.NONE
                PushService.setLastTopic(null)
                autoCheckPushType()
                isConnect()
            }

            override fun onStbReceipt() {
                isMouseIsConnect = true
                if (getSmart().playState !== PlayState.MQTT) {
                    getSmart().playState = PlayState.MQTT
                    autoCheckPushType()
                }
            }
        })
    }

    /**
     * Turns drags on the content frame into relative mouse moves with a threshold of 6 px on
     * either axis. Example: density 2, preX 100 to x 115 and preY 200 to y 203 gives 7.5 and 1.5,
     * which roundToInt sends as "8,2", then preX becomes 115.
     */
    private fun setTouch() {
        mBinding.contentFrame.setOnTouchListener(View.OnTouchListener setOnTouchListener@{ v: View?, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                isClick = true
                preX = event.x
                preY = event.y
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                x = event.x
                y = event.y
                if (abs((x - preX).toDouble()) > 6 || abs((y - preY).toDouble()) > 6) {
                    isClick = false
                    push(
                        4, (((x - preX) / density).roundToInt().toString()
                                + "," + ((y - preY) / density).roundToInt().toString())
                    )

                    preX = x
                    preY = y
                }
            } else if (event.action == MotionEvent.ACTION_UP) {
                // Releasing clears the receipt flag, so the next drag goes through the params path
                // until a new receipt arrives; a touch that never passed the threshold sends a
                // click key.
                isMouseIsConnect = false
                if (isClick) {
                    push(1, KeyCode.CLICK.toString())
                }
            }
            // performClick runs on every event for accessibility, and returning false leaves the
            // event unconsumed.
            v?.performClick()
            false
        })
    }

    /**
     * Sends a box-info request through sendMsgMqtt, so a receipt switches state to MQTT and a
     * failure shows the box prompt.
     */
    fun pushMQttTest() {
        sendMsgMqtt(getSmart().buildStbInfoParams())
    }

    /**
     * Public access to the same SmartManager singleton that getSmart returns.
     */
    fun smart(): SmartManager {
        return SmartManager.getInstance()
    }
}
