package cn.drarito.mobile.tv.shorts.episode

import androidx.recyclerview.widget.DiffUtil

class EpisodesGroupDiffCallback(
    private val oldData: List<EpisodesGroup>,
    private val newData: List<EpisodesGroup>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldData.size

    override fun getNewListSize(): Int = newData.size

    /**
     * Items are matched by index alone, so toggling selected keeps the entry as the same item and
     * is reported as a content change.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldData[oldItemPosition].index == newData[newItemPosition].index

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldData[oldItemPosition].index == newData[newItemPosition].index
                && oldData[oldItemPosition].selected == newData[newItemPosition].selected
    }
}
