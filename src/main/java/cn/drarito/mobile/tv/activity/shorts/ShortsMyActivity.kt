/*
 * Shows one author's page by placing a ShortsMyFragment that gets the author id and the logged-in
 * uid as arguments, and opens the shorts player from that page. The author id comes from the
 * launching intent. onNewIntent refreshes it when a different author arrives, rewriting the
 * existing fragment's arguments and asking it to update instead of adding a second fragment.
 * gotoShortPlayerActivity sends the chosen item and optional list through the shared
 * GlobalShortsData object, while ids and indexes travel as intent extras.
 */
package cn.drarito.mobile.tv.activity.shorts

import android.content.Intent
import android.os.Bundle

import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.base.BaseShortsDataBindingActivity
import cn.drarito.mobile.tv.databinding.ActivityShortsMyBinding
import cn.drarito.mobile.tv.fragment.shorts.ShortsMyFragment
import cn.drarito.mobile.tv.manager.LoginManager
import cn.drarito.mobile.tv.shorts.web.GlobalShortsData
import cn.drarito.mobile.tv.viewmodel.base.BaseModel
import cn.drarito.video.shorts.model.Item

import java.util.ArrayList

class ShortsMyActivity : BaseShortsDataBindingActivity<ActivityShortsMyBinding, BaseModel>() {

    /**
     * Stays 0 when the launching intent has no authorId extra; this value is passed both to the
     * fragment and to the player.
     */
    private var authorId: Long = 0

    override fun initDataBinding(): ActivityShortsMyBinding {
        return ActivityShortsMyBinding.inflate(layoutInflater)
    }

    /**
     * itemIndex and itemEol fall back to 0 when null. Position, type and the list are forwarded
     * only when itemList, position and type are all non-null, so a call with any of them null
     * sends only the single item.
     */
    fun gotoShortPlayerActivity(item : Item, type: String?, position: Int?, itemList: ArrayList<Item>?, itemIndex: Int?,itemEol:Int?){
        val intent = Intent(this,ShortsPlayerActivity::class.java)
        val bundle = Bundle()
        val uid = LoginManager.uid
        bundle.putLong("uid",uid)
        bundle.putLong("authorId",authorId)
        bundle.putInt("itemIndex",itemIndex ?: 0)
        bundle.putInt("itemEol",itemEol ?: 0)
        // The item and list go through this shared object rather than the bundle, so the player
        // reads them from GlobalShortsData, not from its extras.
        val data = GlobalShortsData
        data.item = item

        if (itemList != null && position != null && type != null) {
            bundle.putInt("position",position)
            data.itemList = itemList
            bundle.putString("type", type)
        }

        intent.putExtras(bundle)
        startActivity(intent)
    }

    override fun initData() {
        this.authorId = intent.getLongExtra("authorId", 0L)
        val uid = LoginManager.uid
        Logger.debugOnly("nt-iptv","ShortsMyActivity uid=$uid,authorId=$authorId")
        val transaction = supportFragmentManager.beginTransaction()
        val bundle = Bundle()
        bundle.putLong("authorId", authorId)
        bundle.putLong("uid", uid)
        val fragment = ShortsMyFragment()
        fragment.arguments = bundle
        transaction.add(R.id.shorts_my_fragment, fragment)
        transaction.commitAllowingStateLoss()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // getLongExtra returns 0 when the extra is missing, so the value is null only when the
        // intent itself is null.
        val currentAuthorId = intent?.getLongExtra("authorId", 0)
        if (currentAuthorId != null && authorId != currentAuthorId) {
            //用户ID变化，更新用户详情和列表UI
            val fragment = supportFragmentManager.findFragmentById(R.id.shorts_my_fragment)
            // authorId changes only once a fragment is found, so a later intent with the same id
            // still triggers the refresh when none existed.
            if (fragment != null) {
                authorId = currentAuthorId
                val bundle = Bundle()
                bundle.putLong("authorId", authorId)
                val uid = LoginManager.uid
                bundle.putLong("uid", uid)
                // The whole argument bundle is replaced, carrying the new author id together with
                // the current uid.
                fragment.setArguments(bundle)
                (fragment as? ShortsMyFragment)?.updateContent()
            }
        }
    }
}
