/*
 * Shows episode groups as range labels such as "1 - 10" and highlights the selected group. Each
 * holder computes its range from its adapter position and RANGE, with the end capped at the
 * group's episodesCount. Clicks go to the onClick lambda together with the holder.
 */
package cn.drarito.mobile.tv.shorts.episode

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.databinding.ItemShortsEpisodesBinding

class EpisodesGroupAdapter(
    private val onClick: (EpisodesHolder) -> Unit,
    private var data: MutableList<EpisodesGroup>
) : RecyclerView.Adapter<EpisodesGroupAdapter.EpisodesHolder>() {

    inner class EpisodesHolder(
        private val binding: ItemShortsEpisodesBinding,
        onClick: (EpisodesHolder) -> Unit,
    ) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Stays null until the first bind, so clicks on a holder that was never bound are ignored.
         */
        private var currentEpisodesView: EpisodesGroup? = null

        init {
            itemView.setOnClickListener {
                if (null != currentEpisodesView) {
                    onClick(this)
                }
            }
        }

        fun bind(episodesView: EpisodesGroup) {
            currentEpisodesView = episodesView
            // Position 2 gives a start of 21 and a tempEnd of 30; with episodesCount 25 the end is
            // capped at 25, so the label reads "21 - 25". The range comes from the position, not
            // from the group's index.
            val start = bindingAdapterPosition * RANGE + 1
            val tempEnd = (bindingAdapterPosition + 1) * RANGE
            val end = if (tempEnd > episodesView.episodesCount) {
                episodesView.episodesCount
            } else {
                tempEnd
            }
            binding.textView.text = "$start - $end"
            // The selected flag chooses both the text color and the background drawable, so both
            // are set in each branch.
            itemView.context.run {
                if (episodesView.selected) {
                    binding.textView.setTextColor(
                        itemView.context.resources.getColor(
                            R.color.shorts_episodes_group_selected,
                            null
                        )
                    )
                    binding.rootLayout.background = ResourcesCompat.getDrawable(
                        itemView.context.resources,
                        R.drawable.shorts_episodes_group_bg_selected,
                        this.theme
                    )
                } else {
                    binding.textView.setTextColor(
                        itemView.context.resources.getColor(
                            R.color.shorts_episodes_group_normal,
                            null
                        )
                    )
                    binding.rootLayout.background = ResourcesCompat.getDrawable(
                        itemView.context.resources,
                        R.drawable.shorts_episodes_group_bg,
                        this.theme
                    )
                }
            }
        }

    }

    /**
     * Only the list reference is replaced and no notify call is made here, so rows refresh only
     * when a change is dispatched separately.
     */
    fun setDatas(data: MutableList<EpisodesGroup>) {
        this.data = data
    }

    override fun onBindViewHolder(holder: EpisodesHolder, position: Int) {
        holder.bind(data[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodesHolder {
        return EpisodesHolder(
            ItemShortsEpisodesBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            ),
            onClick
        )
    }

    override fun getItemCount() = data.size

    companion object {
        /**
         * Number of episodes covered by each group label.
         */
        const val RANGE = 10
    }
}
