/*
 * Shows a bottom popup for picking an episode of a series: a vertical list of episodes under a
 * horizontal row of group tabs, each tab covering a block of EpisodesGroupAdapter.RANGE positions.
 * onCreate binds the layout, ties the loading spinner to vm.seriesFetchLoading, sets up the
 * episode list and then asks the view model to fetch the series. Each emission of
 * vm.shortSeriesListLiveData fills the list, scrolls to the current episode and rebuilds the tabs.
 * After that, the tab row and the episode list stay in step through the shared groupData: a tap on
 * a tab scrolls the list, and scrolling the list moves the selected tab.
 */
package cn.drarito.mobile.tv.shorts.episode

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.databinding.ShortsEpisidesSelectedPopupBinding
import cn.drarito.mobile.tv.fragment.shorts.ShortsMainFragment
import cn.drarito.mobile.tv.viewmodel.ShortsViewModel
import cn.drarito.video.shorts.model.Item
import com.luck.picture.lib.decoration.WrapContentLinearLayoutManager
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopup.util.XPopupUtils

@SuppressLint("ViewConstructor")
class EpisodesSelectPopup(
    private val _context: Context,
    val item: Item,
    val vm: ShortsViewModel,
    private val onEpisodesItemClickListener: OnEpisodesItemClickListener,
    private val lifecycleOwner: LifecycleOwner?
) :
    BottomPopupView(_context) {

    /**
     * Stays null until onCreate binds popupImplView, so every access before then is a safe-call
     * that does nothing.
     */
    private var _binding: ShortsEpisidesSelectedPopupBinding? = null
    private lateinit var episodesItemAdapter: EpisodesItemAdapter
    /**
     * One entry per tab; it is replaced by fresh copies, never edited in place, so DiffUtil can
     * compare the old selection with the new one.
     */
    var groupData: MutableList<EpisodesGroup>? = null

    /**
     * Builds copies so that setting selected does not change the objects in groupData that the
     * diff uses as its old list; e.g. three groups with selectedPosition 1 give selected flags
     * false, true, false.
     */
    private fun calculateNewData(selectedPosition: Int): MutableList<EpisodesGroup> {
        val _newData = mutableListOf<EpisodesGroup>().apply {
            groupData?.forEach {
                add(it.copy())
            }
        }
        _newData.indices.forEach { i ->
            _newData[i].selected = selectedPosition == i
        }
        return _newData
    }

    internal fun episodesGroupOnClick(holder: EpisodesGroupAdapter.EpisodesHolder) {
        // The tapped tab's index, which is also the group index used for the list offset and the
        // selection.
        val idx = holder.bindingAdapterPosition

        (_binding?.episodesChildList?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(idx * EpisodesGroupAdapter.RANGE, 0)

        // Requires groupData, which is first set by the series-list observer; the diff runs
        // against the old list before groupData and the adapter take the new one.
        val newData = calculateNewData(idx)
        val diffResult = DiffUtil.calculateDiff(EpisodesGroupDiffCallback(groupData!!, newData), false)
        val adapter = _binding?.episodesGroupList?.adapter as EpisodesGroupAdapter
        diffResult.dispatchUpdatesTo(adapter)
        groupData = newData
        adapter.setDatas(newData)
    }

    private fun initGroupData(superList: List<Item>, current: Int): MutableList<EpisodesGroup> {
        val data = mutableListOf<EpisodesGroup>()
        // Episode numbers start at 1, so episode 1 gives (0) / RANGE = group 0.
        val curIdx = (current - 1) / EpisodesGroupAdapter.RANGE
        // Ceiling division: 25 items give (25 + 9) / 10 = 3 groups, 20 items give 2, and an empty
        // list gives none.
        val groups = (superList.size + 9) / 10
        val len = superList.size
        for (i in 0 until groups) {
            data.add(EpisodesGroup(i, curIdx == i, len))
        }
        return data
    }

    override fun doAfterDismiss() {
        super.doAfterDismiss()
        // Reports removal of all rows the adapter was given before the view model's series data is
        // cleared.
        vm.shortSeriesListLiveData.value?.let {
            episodesItemAdapter.notifyItemRangeRemoved(0, it.size)
        }
        vm.clearSeriesData()
    }

    override fun onCreate() {
        super.onCreate()
        _binding = DataBindingUtil.bind(popupImplView)
        // The popup itself is the lifecycle owner here, so the observer stops with the popup.
        vm.seriesFetchLoading.observe(this) {
            if (it) {
                _binding?.episodesLoading?.visibility = View.VISIBLE
                _binding?.episodesLoading?.startSpinning()
            } else {
                _binding?.episodesLoading?.let { loading ->
                    loading.stopSpinning()
                    loading.visibility = View.GONE
                }
            }
        }
        lifecycleScope.launchWhenCreated {
            _binding?.popTitle?.text = item.series_title
            _binding?.popDescription?.text = context.getString(R.string.shorts_episodes_tip_second_title, item.series_episodes)
            if (item.series_over == 1) {
                _binding?.popDescription?.append(context.getString(R.string.shorts_episodes_completed_tip))
            }
            _binding?.popClose?.setOnClickListener {
                closeWindow()
            }
            episodesItemAdapter = EpisodesItemAdapter {
                episodeOnClick(it)
            }
            _binding?.episodesChildList?.layoutManager = WrapContentLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            _binding?.episodesChildList?.adapter = episodesItemAdapter
            // Runs on every emission, including an empty list; only a non-empty list switches a
            // ShortsMainFragment owner into series mode.
            vm.shortSeriesListLiveData.observe(this@EpisodesSelectPopup) { li ->
                if (li.isNotEmpty()) {
                    Logger.debugOnly(EpisodesSelectPopup::class.java.simpleName, "observe becomeSeriesMode")
                    (lifecycleOwner as? ShortsMainFragment)?.becomeSeriesMode(li, item)
                }
                // item.episodes is 1-based, so episode 5 is marked and scrolled to at list
                // position 4.
                episodesItemAdapter.setData(li, item.episodes - 1)
                _binding?.episodesChildList?.scrollToPosition(item.episodes - 1)

                // 数据处理
                groupData = initGroupData(li, item.episodes)
                // A new tab adapter is built from the rebuilt groups, and the current episode's
                // group is marked selected.
                val adapter = EpisodesGroupAdapter({ episodesGroupOnClick(it) }, groupData!!)
                _binding?.episodesGroupList?.layoutManager = WrapContentLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                _binding?.episodesGroupList?.adapter = adapter
                _binding?.episodesChildList?.addOnScrollListener(onScrollListener())
            }
            vm.fetchSeriesList(item)
        }
    }

    internal fun episodeOnClick(item: Item) {
        onEpisodesItemClickListener.onEpisodeItemClick(item)
    }

    private fun onScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                if (dy != 0) { // 用户在垂直方向上滚动
                    val position: Int = if (dy > 0) { // 滑动手指向上，内容向下活动，找到最下面的item
                        layoutManager.findLastCompletelyVisibleItemPosition()
                    } else {    // 手指向下，找到最上端的item
                        layoutManager.findFirstCompletelyVisibleItemPosition()
                    }
                    if (position != -1) { // 确保找到了有效的位置
                        // Positions from 2 * RANGE to 3 * RANGE - 1 map to group 2, which is
                        // scrolled into view in the tab row and marked as selected.
                        val idx = position / EpisodesGroupAdapter.RANGE
                        _binding?.episodesGroupList?.smoothScrollToPosition(idx)
                        val newData = calculateNewData(idx)
                        val diffResult = DiffUtil.calculateDiff(EpisodesGroupDiffCallback(groupData!!, newData), false)
                        val adapter = _binding?.episodesGroupList?.adapter as EpisodesGroupAdapter
                        diffResult.dispatchUpdatesTo(adapter)
                        groupData = newData
                        adapter.setDatas(newData)
                    }
                }
            }
        }
    }

    fun closeWindow() {
        smartDismiss()
    }

    override fun getImplLayoutId(): Int {
        return R.layout.shorts_episides_selected_popup
    }

    override fun getMaxHeight(): Int {
        // Caps the popup height at 70% of XPopupUtils.getAppHeight(context).
        return (XPopupUtils.getAppHeight(context) * 0.7f).toInt()
    }
}
