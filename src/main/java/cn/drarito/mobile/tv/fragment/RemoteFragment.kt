/*
 * Full TV remote page: every bound view shares one click listener that maps the view id to a key
 * code. The code is sent through the hosting RemoteControlActivity as push type 1, and the EPG
 * button sends the string epg as type 2. The power key needs confirmation in a dialog first, and
 * its button is shown only when AppConfig.remoteControlShutdown is true. Setup also calls
 * ChannelManager.requestChannels.
 */
package cn.drarito.mobile.tv.fragment

import android.content.DialogInterface
import android.view.View
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.activity.RemoteControlActivity
import cn.drarito.mobile.tv.base.BaseDataBindingFragment
import cn.drarito.mobile.tv.databinding.FragmentRemoteBinding
import cn.drarito.mobile.tv.utils.ChannelManager
import cn.drarito.mobile.tv.viewmodel.base.BaseModel
import cn.drarito.mobile.tv.widget.MessageDialog
import upnp.UpnpKeys.KeyCode
import config.AppConfig

class RemoteFragment : BaseDataBindingFragment<FragmentRemoteBinding,BaseModel>(), ChannelManager.ChannelCallback {

    /**
     * 按钮点击：按 id 推送对应按键
     */
    private var click = View.OnClickListener { view ->
        when (view.id) {
            // Every key value is an Int from UpnpKeys.KeyCode, which push turns into its decimal
            // string.
            R.id.remote_home_btn -> push(KeyCode.HOME)
            R.id.remote_up_btn -> push(KeyCode.UP)
            // POWER is pushed only from the left dialog button; the right button just cancels the
            // dialog, so nothing is sent.
            R.id.remote_power_btn -> {
                val powerDialog = MessageDialog(activity, object : MessageDialog.DialogClickListener {
                    override fun leftBtnClick(dialog: DialogInterface) {
                        push(KeyCode.POWER)
                        dialog.cancel()
                    }

                    override fun rightBtnClick(dialog: DialogInterface) {
                        dialog.cancel()
                    }
                })
                // activity!! throws if the fragment is detached when power is tapped.
                powerDialog.setContentText(activity!!.getString(R.string.remote_control_power_tip_txt))
                powerDialog.show()
            }
            R.id.remote_left_btn -> push(KeyCode.LEFT)
            R.id.remote_ok_btn -> push(KeyCode.OK)
            R.id.remote_right_btn -> push(KeyCode.RIGHT)
            R.id.remote_down_btn -> push(KeyCode.DOWN)
            R.id.remote_volup_btn -> push(KeyCode.VOLUME_UP)
            R.id.remote_back_btn -> push(KeyCode.BACK)
            R.id.remote_channelup_btn -> push(KeyCode.CHANNEL_UP)
            R.id.remote_epg_btn -> pushSpecial("epg")
            R.id.remote_voldown_btn -> push(KeyCode.VOLUME_DOWN)
            R.id.remote_menu_btn -> push(KeyCode.MENU)
            R.id.remote_channeldown_btn -> push(KeyCode.CHANNEL_DOWN)
            R.id.remote_num1_btn -> push(KeyCode.NUM1)
            R.id.remote_num2_btn -> push(KeyCode.NUM2)
            R.id.remote_num3_btn -> push(KeyCode.NUM3)
            R.id.remote_num4_btn -> push(KeyCode.NUM4)
            R.id.remote_num5_btn -> push(KeyCode.NUM5)
            R.id.remote_num6_btn -> push(KeyCode.NUM6)
            R.id.remote_num7_btn -> push(KeyCode.NUM7)
            R.id.remote_num8_btn -> push(KeyCode.NUM8)
            R.id.remote_num9_btn -> push(KeyCode.NUM9)
            R.id.remote_numdot_btn -> push(KeyCode.NUM_DOT)
            R.id.remote_num0_btn -> push(KeyCode.NUM0)
            // Ids that are not listed fall through the when with no effect.
            R.id.remote_numdel_btn -> push(KeyCode.NUM_DEL)
        }
    }

    override fun initData() {

        // Each of these views must carry the id that the click listener matches, or its tap is
        // ignored.
        mBinding.homeButton.setOnClickListener(click)
        mBinding.upButton.setOnClickListener(click)
        mBinding.powerButton.setOnClickListener(click)
        mBinding.leftButton.setOnClickListener(click)
        mBinding.okButton.setOnClickListener(click)
        mBinding.rightButton.setOnClickListener(click)
        mBinding.downButton.setOnClickListener(click)

        mBinding.volumeUpButton.setOnClickListener(click)
        mBinding.backButton.setOnClickListener(click)

        mBinding.channelUpButton.setOnClickListener(click)
        mBinding.epgButton.setOnClickListener(click)
        mBinding.volumeDownButton.setOnClickListener(click)
        mBinding.menuButton.setOnClickListener(click)
        mBinding.channelDownButton.setOnClickListener(click)

        mBinding.num1Button.setOnClickListener(click)
        mBinding.num2Button.setOnClickListener(click)
        mBinding.num3Button.setOnClickListener(click)
        mBinding.num4Button.setOnClickListener(click)
        mBinding.num5Button.setOnClickListener(click)
        mBinding.num6Button.setOnClickListener(click)
        mBinding.num7Button.setOnClickListener(click)
        mBinding.num8Button.setOnClickListener(click)
        mBinding.num9Button.setOnClickListener(click)
        mBinding.numDotButton.setOnClickListener(click)
        mBinding.num0Button.setOnClickListener(click)
        // Delete is bound on numDelLayout rather than on a button, and its id must be
        // remote_numdel_btn for the key to be sent.
        mBinding.numDelLayout.setOnClickListener(click)

        // Power visibility follows the config flag each time initData runs; GONE also frees the
        // space the button would take.
        if (AppConfig.remoteControlShutdown) {
            mBinding.powerButton.visibility = View.VISIBLE
        } else {
            mBinding.powerButton.visibility = View.GONE
        }

        // Channel data is requested with a null argument on each setup.
        ChannelManager.getInstance().requestChannels(null)
    }

    override fun initDataBinding(): FragmentRemoteBinding {
        return FragmentRemoteBinding.inflate(layoutInflater)
    }


    /**
     * 按键处理
     */
    fun push(key: Int) {
        (activity as RemoteControlActivity).push(1,key.toString())
    }

    /**
     * Unlike push, this checks the host type first, so under another activity it does nothing
     * instead of throwing on the cast.
     */
    private fun pushSpecial(key: String) {
        if(activity is RemoteControlActivity){
            (activity as RemoteControlActivity).push(2,key)
        }
    }

    /**
     * The body is empty, so a channel list delivered here is ignored.
     */
    override fun success(list: List<VideoDetailInfo>) {
    }


    /**
     * The body is empty, so channel request failures are not shown.
     */
    override fun failure(e: Throwable) {
    }
}
