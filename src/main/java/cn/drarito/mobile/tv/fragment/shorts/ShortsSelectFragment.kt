/*
 * Lists the device's local videos, newest-modified first, in a three-column grid, and on a tap
 * passes the chosen video to another fragment of the host activity. initData starts one unpaged
 * PictureSelector query, and its callback builds the adapter, grid spacing and layout manager,
 * then attaches a click listener. The click path acts only when the host is
 * ShortsCreateVideoActivity: it reads that activity's "uid" extra and calls its getFragment(1) and
 * switchFragment.
 */
package cn.drarito.mobile.tv.fragment.shorts

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import cn.drarito.framework.base.util.DimenUtils
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.activity.shorts.ShortsCreateVideoActivity
import cn.drarito.mobile.tv.adapter.shorts.GridSpacingItemDecoration
import cn.drarito.mobile.tv.adapter.shorts.ShortsVideoListAdapter
import cn.drarito.mobile.tv.base.BaseDataBindingFragment
import cn.drarito.mobile.tv.databinding.FragmentShortsSelectBinding
import cn.drarito.mobile.tv.viewmodel.base.BaseModel
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType

class ShortsSelectFragment :
    BaseDataBindingFragment<FragmentShortsSelectBinding, BaseModel>() {

    override fun initDataBinding(): FragmentShortsSelectBinding {
        return FragmentShortsSelectBinding.inflate(layoutInflater)
    }

    override fun initData() {
        loadLocalVideos()
    }

    /**
     * Stays null until the media query's callback runs, because the adapter is created only there.
     */
    private var adapter: ShortsVideoListAdapter? = null
    /**
     * Paging is off and the minimum file size filter is 0, so all matching videos arrive in one
     * result list.
     */
    private fun loadLocalVideos() {
        // Query local media sorted by modification date, newest first
        PictureSelector.create(this).dataSource(SelectMimeType.ofVideo())
            .isPageStrategy(false)
            .setFilterMinFileSize(0)
            .setQuerySortOrder("date_modified DESC")
            .obtainMediaData { result ->
                adapter = ShortsVideoListAdapter(R.layout.shorts_item_video_pic, result as ArrayList<LocalMedia>)
                // The spacing is 1 dp converted to pixels for this screen, and its span count of 3
                // matches the grid's column count.
                mBinding.recyclerView.addItemDecoration(GridSpacingItemDecoration(3, DimenUtils.dp2Px(requireActivity(), 1F).toInt(), false))
                mBinding.recyclerView.layoutManager = GridLayoutManager(requireActivity(), 3)
                mBinding.recyclerView.adapter = adapter
                // The lambda's adapter parameter shadows the field; the tapped item is read from
                // it by position.
                adapter?.setOnItemClickListener { adapter, _, position ->
                    val data: LocalMedia = adapter.data[position] as LocalMedia
                    if (requireActivity() is ShortsCreateVideoActivity) {
                        val shortsCreateVideoActivity = requireActivity() as ShortsCreateVideoActivity
                        val fragment = shortsCreateVideoActivity.getFragment(1)
                        // The selected item and the activity's "uid" extra (0 when absent) become
                        // the target fragment's arguments, which are set before switchFragment is
                        // called.
                        val extras = Bundle()
                        extras.putParcelable("currentLocalMedia", data)
                        extras.putLong("uid", shortsCreateVideoActivity.intent.getLongExtra("uid", 0))

                        fragment.arguments = extras
                        shortsCreateVideoActivity.switchFragment(fragment)
                    }

                }
            }
    }

}
