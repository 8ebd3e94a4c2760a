/*
 * Lists the boxes SmartManager has discovered, lets the user connect to or disconnect from one,
 * and moves to RemoteControlActivity once a connection succeeds. The list is a cloned snapshot of
 * the device list. A main-thread Handler loop rebuilds it; the loop starts in onResume and repeats
 * every five seconds until onDestroy clears it. Taps go through stbClickListener, and the result
 * arrives through the StbConnectListener callbacks, which set the play state and finish this
 * screen.
 */
package cn.drarito.mobile.tv.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast
import cn.drarito.framework.base.util.Logger
import config.AppConfig
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.adapter.ServerListAdapter
import cn.drarito.mobile.tv.utils.SmartManager
import player.PlayState
import telvirix.ServerInfo
import telvirix.Session
import java.util.ArrayList

class STBListActivity : PerMissionActivity(), SmartManager.SearchListener, SmartManager.StbConnectListener {
    private var serverInfoList: MutableList<ServerInfo>? = null
    private var serverListAdapter: ServerListAdapter? = null
    private var stbListView: ListView? = null

    /**
     * Runs on the main looper, so the adapter is always updated on the UI thread.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == REFRESH_SERINFOS) {
                // Clearing pending messages first keeps a single refresh scheduled, even when
                // onResume posts another one while a delayed refresh is already queued.
                removeCallbacksAndMessages(null)
                serverInfoList = copyServerInfoList()
                if (serverListAdapter != null) {
                    serverListAdapter!!.setItems(serverInfoList)
                }
                if (serverListAdapter != null) {
                    serverListAdapter!!.notifyDataSetChanged()
                }
                sendEmptyMessageDelayed(REFRESH_SERINFOS, 5000)
            }
        }
    }

    /**
     * Each entry is cloned, so the adapter never holds the same objects as SmartManager's device
     * list; a null entry would throw at the !! check.
     */
    private fun copyServerInfoList(): MutableList<ServerInfo> {
        val list: MutableList<ServerInfo> =
            ArrayList<ServerInfo>()
        for (serverInfo: ServerInfo? in smart().getDeviceList()) {
            list.add(serverInfo!!.clone() as ServerInfo)
        }
        return list
    }

    /**
     * Returns the first session the set's iterator yields, or null when no box is connected. With
     * several sessions, the choice follows the set's iteration order.
     */
    private val connectInfo: Session?
        get() {
            val connectSet: MutableSet<Session?> =
                smart().getConnectedStbs()
            if (connectSet.size > 0) {
                return connectSet.iterator().next()
            }
            return null
        }

    private val stbClickListener: AdapterView.OnItemClickListener =
        AdapterView.OnItemClickListener { _, _, position, _ ->
            if (serverListAdapter != null) {
                if (serverListAdapter!!.items != null && !serverListAdapter!!.items.isEmpty()) {
                    val list = serverListAdapter!!.items
                    val entry = list?.get(position)
                    val conn = connectInfo
                    // Tapping the box that is already connected, matched by IP, disconnects it.
                    // Any other tap starts a connection to the tapped entry.
                    if (smart().isConnected && conn != null
                        && conn.ip == entry?.ip
                    ) {
                        smart().disconnect()
                        serverListAdapter!!.notifyDataSetChanged()
                    } else {
                        smart().connect(entry)
                        if (stbListView != null) {
                            // Removing the listener makes later taps on the list do nothing. Both
                            // connect callbacks below then finish the activity.
                            stbListView!!.onItemClickListener = null
                        }
                    }
                }
            }
        }

    private fun initView() {
        stbListView = findViewById<ListView?>(R.id.stb_act_listview)
        findViewById<ImageView>(R.id.my_stb_list_back_img)!!.setOnClickListener {
            this@STBListActivity.onBackPressedDispatcher.onBackPressed()
        }
        serverInfoList = copyServerInfoList()
        serverListAdapter = ServerListAdapter(this, serverInfoList)
        if (stbListView != null) {
            stbListView!!.adapter = serverListAdapter
        }
        if (stbListView != null) {
            stbListView!!.onItemClickListener = stbClickListener
        }
        SmartManager.getInstance().setStbListener(this)
        smart().setSearchListener(this)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.stblist)
        this.initView()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        handler.sendEmptyMessage(REFRESH_SERINFOS)
    }

    override fun onSTBConnect(session: Session) {
        // Session versions above 1 mark the box as new in AppConfig, so version 2 sets the flag
        // and version 1 clears it.
        AppConfig.isNewStbVersion = session.version > 1
        smart().setPlayState(PlayState.LOCAL)
        startActivity(Intent(
            this,
            RemoteControlActivity::class.java
        ))
        finish()
    }

    /**
     * A failed connection resets the play state, closes this screen and shows the disconnect
     * message.
     */
    override fun onSTBConnectError(exc: Exception) {
        Logger.d("itvapp", "StbListActivity onSTBConnectError exception=" + exc)
        smart().setPlayState(PlayState.NONE)
        finish()
        Toast.makeText(
            this,
            getString(R.string.push_disconnect_content),
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onSTBDisconnect(session: Session) {
        smart().setPlayState(PlayState.NONE)
    }

    private fun smart(): SmartManager {
        return SmartManager.getInstance()
    }

    override fun onSearchResultChanged() {}

    companion object {
        private const val REFRESH_SERINFOS = 1
    }
}
