/*
 * A RecyclerView adapter that shows a list of episode items as rows with a cover image,
 * description, duration, like count and pay badge, and highlights one selected row. setData
 * replaces the list and the selected position, then redraws every row. Each holder keeps the item
 * it last bound, so a tap hands that item to the callback passed to the adapter.
 */
package cn.drarito.mobile.tv.shorts.episode

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.databinding.ItemShortsEpisodesPopBinding
import cn.drarito.video.shorts.cdn.CdnApi
import cn.drarito.video.shorts.model.Item

import com.bumptech.glide.Glide

import com.bumptech.glide.request.RequestOptions

import time.TimeUtils

class EpisodesItemAdapter(private val onClick: (Item) -> Unit) :
    RecyclerView.Adapter<EpisodesItemAdapter.EpisodesItemHolder>() {

    private var episodesList: List<Item>? = null
    /**
     * Row drawn with the selected background; it is not checked against the list size, so a value
     * past the end highlights no row.
     */
    private var selectedIndex: Int = 0

    val roundedCornersBitmapTransform: RequestOptions =
        RequestOptions.bitmapTransform(RoundedCorners(10))

    /**
     * Before setData is called the list is null, so the adapter shows zero rows.
     */
    override fun getItemCount(): Int = episodesList?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodesItemHolder {
        val binding = ItemShortsEpisodesPopBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return EpisodesItemHolder(binding, onClick)
    }

    fun setData(data: List<Item>, selectedIndex: Int) {
        episodesList = data
        // Negative indexes are clamped, e.g. -1 becomes 0, so the first row is highlighted.
        if (selectedIndex < 0) {
            this.selectedIndex = 0
        } else {
            this.selectedIndex = selectedIndex
        }
        // Both the list and the selection may change, so every row is rebound.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: EpisodesItemHolder, position: Int) {
        episodesList?.let {
            holder.bind(it[position], position)
        }
    }

    /**
     * Inner so bind can read the adapter's selectedIndex.
     */
    inner class EpisodesItemHolder(val binding: ItemShortsEpisodesPopBinding, val onClick: (Item) -> Unit) :
        RecyclerView.ViewHolder(binding.root) {


        init {
            // Registered once per holder; it reads currentItem at click time, so a recycled holder
            // reports its latest item and does nothing before its first bind.
            itemView.setOnClickListener {
                currentItem?.let {
                    onClick.invoke(it)
                }
            }
        }

        private var currentItem: Item? = null

        fun bind(item: Item, position: Int) {
            // Both branches set the background because holders are reused, or a row that was once
            // selected would stay highlighted.
            if (position == selectedIndex) {
                itemView.background = AppCompatResources.getDrawable(
                    itemView.context,
                    R.drawable.shorts_episode_item_selected_bg
                )
            } else {
                itemView.setBackgroundColor(itemView.context.getResources().getColor(R.color.transparent, null))
            }
            currentItem = item
            binding.descriptionText.text = itemView.context.getString(R.string.item_shorts_episodes_desc, item.episodes, item.desc)
            // The cover URL goes through CdnApi only when tpp is 0
            val imgUrl = if (item.tpp != 0) {
                // Expects url_list to hold at least one entry and uses only the first.
                item.video.cover_thumb.url_list.get(0)
            } else {
                CdnApi.changeHitCdn(item.video.cover_thumb.url_list.get(0))
            }
            Glide.with(itemView.context)
                .load(imgUrl)
                .placeholder(R.drawable.item_episode_default_bg)
                .apply(roundedCornersBitmapTransform)
                .into(binding.episodeImage)
            binding.timeText.text = TimeUtils.formatElapsed(item.duration)
            binding.favText.text = item.digg.toString()
            // The badge shows only for paid, unordered items, e.g. ppv 2 with ordered 0 shows it
            // and ordered 1 hides it; both branches set it because holders are reused.
            if (item.ppv >= 1 && item.ordered == 0){
                binding.payStatusImage.visibility = View.VISIBLE
            }else{
                binding.payStatusImage.visibility = View.GONE

            }

        }

    }
}
