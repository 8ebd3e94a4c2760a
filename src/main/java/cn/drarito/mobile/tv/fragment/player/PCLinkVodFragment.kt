/*
 * Adds an episode grid for the series being played to the PC video-on-demand player screen. After
 * the base view is set up, the grid is filled from the child list of the current item's parent, or
 * else of the item itself, and the episode button is shown. Clicking that button toggles the grid,
 * and picking a cell starts that episode through PlayerManager.
 */
package cn.drarito.mobile.tv.fragment.player

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.TextView
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo
import cn.drarito.mobile.tv.R
import app.player.PlayQualityReport
import app.player.PlayerManager

class PCLinkVodFragment : PCVodFragment(), AdapterView.OnItemClickListener {
    private var linkVodGrid: GridView? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        linkVodGrid = view.findViewById<GridView?>(R.id.pc_mid_linkvod_grid)
        linkVodGrid?.setOnItemClickListener(this)
        // The episodes of the series by name; the episode button shows and hides them.
        val episodes = (currentPlayInfo?.parent ?: currentPlayInfo as? VideoDetailInfo)?.child.orEmpty()
        linkVodGrid?.adapter = object : ArrayAdapter<VideoDetailInfo>(mContext, R.layout.vod_drama_item, episodes) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                (super.getView(position, convertView, parent) as TextView).apply { text = getItem(position)?.name }
        }
        view.findViewById<View>(R.id.pc_mid_menu_linkvod_btn)?.visibility = View.VISIBLE
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.pc_mid_menu_linkvod_btn) {
            // Switches between VISIBLE and GONE, so the hidden grid takes no layout space.
            linkVodGrid?.visibility = if (linkVodGrid?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (parent?.id) {
            R.id.pc_mid_linkvod_grid -> {
                val item = linkVodGrid?.adapter?.getItem(position)
                if (item is VideoDetailInfo) {
                    PlayerManager.getInstance()
                        .startPlay(
                            null,
                            item,
                            PlayQualityReport.PlaySource.NOT_EXPLICITLY
                        );
                }
            }
        }
    }
}
