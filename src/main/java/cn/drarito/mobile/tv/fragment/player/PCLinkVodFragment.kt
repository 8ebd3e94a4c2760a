package cn.drarito.mobile.tv.fragment.player

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo
import cn.drarito.mobile.tv.R
import app.player.PlayQualityReport
import app.player.PlayerManager

class PCLinkVodFragment : PCVodFragment(), AdapterView.OnItemClickListener {
    private var linkVodGrid: GridView? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the layout lacks this grid, clicks are simply never delivered.
        linkVodGrid = view.findViewById<GridView?>(R.id.pc_mid_linkvod_grid)
        linkVodGrid?.setOnItemClickListener(this)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (parent?.id) {
            R.id.pc_mid_linkvod_grid -> {
                // The adapter item is checked for type because the grid may hold other entries;
                // anything else is ignored.
                val any = linkVodGrid?.adapter?.getItem(position)
                if (any is VideoDetailInfo) {
                    // The item is passed on as its base type.
                    PlayerManager.getInstance()
                        .startPlay(
                            null,
                            any as VideoBaseInfo,
                            PlayQualityReport.PlaySource.NOT_EXPLICITLY
                        );
                }
            }
        }
    }
}
