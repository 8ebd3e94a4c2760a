package cn.drarito.mobile.tv.shorts.episode

import androidx.recyclerview.widget.DiffUtil

class EpisodesGroupDiffCallback(
    private val oldData: List<EpisodesGroup>,
    private val newData: List<EpisodesGroup>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldData.size

    override fun getNewListSize(): Int = newData.size

    /**
     * Data class equality also compares selected and episodesCount, so toggling selected makes the
     * entry count as a different item.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldData[oldItemPosition] == newData[newItemPosition]

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldData[oldItemPosition].index == newData[newItemPosition].index
                && oldData[oldItemPosition].selected == newData[newItemPosition].selected
    }
}
