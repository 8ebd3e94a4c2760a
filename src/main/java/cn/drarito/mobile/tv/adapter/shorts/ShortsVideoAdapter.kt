/*
 * Binds each short-video Item of a feed page to its ItemShortsVideoBinding: author, description,
 * avatar, cover, like, favourite and share counters, the buy tip and the series bar. It also
 * rearranges the seek bar, loading line, info block and series bar to suit the current FeedType.
 * Like and favourite taps flip a Boolean kept in the button's tag, update local counts through
 * WebContext and report a UserBehaviorCode with the playback position through the ShortsViewModel.
 * Buying goes through EpisodesBuyPopup, which calls back onNormalOrder (a WebOrderActivity started
 * with the launcher registered in init) or onVirtuallyOrder; both end in handleOrderResult, which
 * compares a client-built checksum with the returned one before marking episodes as bought. The
 * lifecycle owner must be a ShortsMainFragment, because init and getCurrentPosition cast to it.
 */
package cn.drarito.mobile.tv.adapter.shorts

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LifecycleOwner
import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.WebContext
import cn.drarito.mobile.tv.activity.WebOrderActivity
import cn.drarito.mobile.tv.activity.shorts.ShortsMyActivity
import cn.drarito.mobile.tv.activity.shorts.ShortsNavActivity
import cn.drarito.mobile.tv.activity.shorts.ShortsPlayerActivity
import cn.drarito.mobile.tv.databinding.ItemShortsVideoBinding
import cn.drarito.mobile.tv.fragment.shorts.ShortsMainFragment
import cn.drarito.mobile.tv.manager.LoginInterceptCoroutinesManager
import cn.drarito.mobile.tv.manager.LoginManager
import cn.drarito.mobile.tv.shorts.enums.FeedType
import cn.drarito.mobile.tv.shorts.episode.EpisodesBuyPopup
import cn.drarito.mobile.tv.shorts.episode.EpisodesSelectPopup
import cn.drarito.mobile.tv.shorts.episode.OnEpisodesItemClickListener
import cn.drarito.mobile.tv.shorts.utils.ShortsAESCoder
import cn.drarito.mobile.tv.utils.ClickFilter
import cn.drarito.mobile.tv.viewmodel.ShortsViewModel
import cn.drarito.video.shorts.cdn.CdnApi
import cn.drarito.video.shorts.enums.UserBehaviorCode
import cn.drarito.video.shorts.model.Item
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.XPopup
import crypto.Base64Helper

/**
 * 短视频列表项目类适配器
 *
 * @property lifecycleOwner LifecycleOwner
 */
class ShortsVideoAdapter(
    layoutId: Int, internal
    val vm: ShortsViewModel, private val lifecycleOwner: LifecycleOwner,
    var feedType: FeedType,
) : BaseQuickAdapter<Item, BaseViewHolder>(layoutId), OnEpisodesItemClickListener,
    EpisodesBuyPopup.ShortsOrderCallback {

    /**
     * Shared by every adapter instance, so all author avatars are loaded with one circle-crop
     * option object instead of building a new one on each bind.
     */
    companion object {
        val circleCropTransform =
            RequestOptions.bitmapTransform(CircleCrop())
    }

    /**
     * Kept after doBuySeries shows it, so handleOrderResult can dismiss it once a purchase is
     * confirmed.
     */
    private var episodesBuyPopup: EpisodesBuyPopup? = null

    /**
     * Kept after doShowEpisodesSelect shows it, so onEpisodeItemClick can close it before
     * scrolling the feed.
     */
    private var episodesSelectPopup: EpisodesSelectPopup? = null

    /**
     * Main-looper handler used by handleOrderResult. It is created lazily on first use.
     */
    private val mainHandler by lazy {
        Handler(
            Looper
                .getMainLooper(),
        )
    }

    /**
     * The item whose purchase popup was opened last, set in doBuySeries and read by doCRC; its
     * series value is part of the checksum text.
     */
    private var orderItem: Item? = null

    /**
     * Builds the client-side checksum for a purchase result: sid, then the series of orderItem,
     * then the logged-in uid, then the sum of the ordered episode numbers, concatenated as text,
     * AES-encrypted by ShortsAESCoder and Base64-encoded without line wraps. For example, ordered
     * = [3, 4, 5] contributes the number 12 at the end of the text. Returns null when no buy popup
     * has been opened yet, because orderItem is still null.
     */
    private fun doCRC(ordered: IntArray?, sid: String?): String? {
        val item = orderItem ?: return null
        val textBuilder = StringBuilder()
        var sum = 0
        // Only the sum enters the text, so any two arrays with the same total give the same
        // checksum, whatever their order.
        ordered!!.forEach {
            sum += it
        }
        textBuilder.append(sid).append(item.series).append(
            LoginManager.uid,
        ).append(sum)
        Logger.debugOnly(
            ShortsVideoAdapter::class.java.simpleName,
            "text=$textBuilder",
        )
        return Base64Helper.encodeToString(
            ShortsAESCoder.aesEncrypt(textBuilder.toString()),
            Base64.NO_WRAP,
        )
    }

    /**
     * Toggles the like state of an item. didFlag is the current state taken from the button's tag:
     * false means like now, true means cancel the like. The new count starts from the locally
     * cached count if WebContext has one, else from the server statistics, and moves by one. For
     * example, digg_count 10 with no cache gives 11 on like; a later cancel reads the cached 11
     * and gives 10. The count and the new flag are then cached, and the behaviour is reported with
     * the current playback position.
     */
    private fun doDigg(binding: ItemShortsVideoBinding, item: Item, didFlag: Boolean) {
        var count: Int
        val code: UserBehaviorCode
        if (!didFlag) {
            code = UserBehaviorCode.UB_DIGG
            binding.authorLike.setImageDrawable(R.drawable.shorts_like_selected)
            count = if (WebContext.getDiggCount(
                    item.wow_id,
                ) != null
            ) {
                WebContext.getDiggCount(
                    item.wow_id,
                )!! + 1
            } else {
                item.statistics.digg_count + 1
            }
        } else {
            code = UserBehaviorCode.UB_CANCEL_DIGG
            binding.authorLike.setImageDrawable(R.drawable.shorts_like_normal)
            count = if (WebContext.getDiggCount(item.wow_id) != null) {
                WebContext.getDiggCount(item.wow_id)!! - 1
            } else {
                item.statistics.digg_count - 1
            }
        }
        // The counter shown, the cached count and the cached flag are written together, so a later
        // convert of this item reads the same values back from WebContext.
        binding.authorLike.setCountText(count)
        WebContext.putDiggCount2Local(item.wow_id, count)
        WebContext.putDigg2Local(item.wow_id, !didFlag)
        vm.userBehavior(
            item.`_code`,
            code,
            item.wow_id,
            getCurrentPosition(binding),
        )
    }

    /**
     * Clicks that ClickFilter marks as too fast are ignored. Otherwise the share is reported
     * first, the share count is raised on the Item itself (not cached in WebContext), so it
     * survives rebinding only while the same Item object stays in the list, and then a system
     * chooser opens for a plain-text ACTION_SEND carrying share_url.
     */
    private fun doShare(binding: ItemShortsVideoBinding, item: Item) {
        if (!ClickFilter.isFastClick()) {
            val info = item.share_url
            vm.userBehavior(
                item.`_code`,
                UserBehaviorCode.UB_SHARE,
                item.wow_id,
                getCurrentPosition(binding),
            )
            item.statistics.share_count += 1
            binding.authorShare.setCountText(item.statistics.share_count)
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type =
                    "text/plain"
                putExtra(
                    Intent.EXTRA_TEXT,
                    info,
                )
            }
            val shareIntent =
                Intent.createChooser(
                    sendIntent,
                    "请选择",
                )
            context.startActivity(shareIntent)
        }
    }

    /**
     * Opens a new episodes selection popup each time, replacing the field. The popup gets this
     * adapter as its OnEpisodesItemClickListener, so a pick returns through onEpisodeItemClick,
     * and it gets the binding's lifecycle owner, which onItemViewHolderCreated set.
     */
    private fun doShowEpisodesSelect(binding: ItemShortsVideoBinding, item: Item) {
        episodesSelectPopup = EpisodesSelectPopup(
            context, item, vm,
            this, binding.lifecycleOwner,
        )
        XPopup.Builder(context).R(false)
            .asCustom(episodesSelectPopup).show()
    }

    /**
     * Assigned once in init, because registerForActivityResult must run while the owning fragment
     * is being created; onNormalOrder only launches it.
     */
    private val episodesOrderResultLauncher: ActivityResultLauncher<Intent>

    /**
     * 获取当前进度
     *
     * @param binding ItemShortsVideoBinding
     * @return Long
     */
    internal fun getCurrentPosition(binding: ItemShortsVideoBinding): Long {
        // Relies on onItemViewHolderCreated having set a ShortsMainFragment as the binding's
        // lifecycle owner; any other owner makes this cast throw.
        val lifecycleOwner = binding.lifecycleOwner as ShortsMainFragment
        // With no player attached, the position reported is 0.
        val player = lifecycleOwner.shortsPlayer ?: return 0L
        val currentPosition = player.getCurrentPosition()
        // Once the feed has played to the end, the full duration is reported instead of the player
        // position, so the report reflects complete playback.
        return if (lifecycleOwner.feedPlayCompletion) {
            player.getDuration()
        } else {
            currentPosition
        }
    }

    /**
     * Opens the author's page when the avatar is tapped, ignoring fast repeat clicks. The author
     * uid is converted to Long to compare with the logged-in uid.
     */
    private fun toShortsMyActivity(item: Item) {
        if (!ClickFilter.isFastClick()) {
            val authorId = item.author.uid.toLong()
            // For the user's own avatar, a new ShortsMyActivity is started only from
            // ShortsNavActivity; from any other host Activity the current screen is finished
            // instead.
            if (authorId == LoginManager.uid) {
                if (context is ShortsNavActivity) {
                    val intent =
                        Intent(context, ShortsMyActivity::class.java)
                    intent.putExtra(
                        "authorId",
                        authorId,
                    )
                    context.startActivity(intent)
                } else {
                    (context as? Activity)?.finish()
                }
            } else {
                val intent = Intent(context, ShortsMyActivity::class.java)
                intent.putExtra(
                    "authorId",
                    authorId,
                )
                // CLEAR_TOP clears activities above an existing ShortsMyActivity in the task and
                // delivers this intent to it instead of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(intent)
            }
        }
    }

    /**
     * An item counts as an episode only when series is non-null and non-empty and series_episodes
     * is above 0; a null series gives false.
     */
    fun isEpisode(item: Item): Boolean {
        val series = item.series
        return series?.let {
            it.isNotEmpty() &&
                    item.series_episodes > 0
        } ?: false
    }

    /**
     * Reacts to an episode picked in the selection popup. It does nothing until the series list
     * LiveData has a value, and only a ShortsMainFragment owner can scroll to the picked item.
     */
    override fun onEpisodeItemClick(item: Item) {
        vm.shortSeriesListLiveData.value?.let {
            if (lifecycleOwner is ShortsMainFragment) {
                episodesSelectPopup?.closeWindow()
                lifecycleOwner.scrollToItemOfSeries(item)
            }
        }
    }

    /**
     * Attaches data binding to each new item view, so helper.getBinding() in convert returns a
     * binding; views that fail to bind stay without one, and convert then does nothing for them.
     */
    override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
        val binding: ItemShortsVideoBinding? =
            DataBindingUtil.bind(viewHolder.itemView)
        if (binding != null) {
            // The lifecycle owner set here is what getCurrentPosition casts and what the episodes
            // popup receives.
            binding.lifecycleOwner = lifecycleOwner
        }
        // Returning true consumes every long press on the item view, so it does not reach any
        // other handler.
        viewHolder.itemView.setOnLongClickListener {
            true
        }
    }

    /**
     * Paid order path: opens WebOrderActivity with the order URL and sid; its result arrives in
     * the launcher callback registered in init, which passes it on to handleOrderResult.
     */
    override fun onNormalOrder(orderUrl: String?, sid: String?) {
        val intent = Intent(context, WebOrderActivity::class.java)
        intent.putExtra("orderUrl", orderUrl)
        intent.putExtra("sid", sid)
        episodesOrderResultLauncher.launch(intent)
    }

    /**
     * Order path with no web page: the popup already holds the checksum, sid and bought episodes,
     * so they go straight to handleOrderResult.
     */
    override fun onVirtuallyOrder(crc: String?, sid: String?, orderedArray: IntArray) {
        handleOrderResult(crc, sid, orderedArray)
    }

    /**
     * Fills one item view. Views are recycled, so every visibility, tag, listener and layout rule
     * below is set on each call, never only when it differs from a default.
     */
    override fun convert(helper: BaseViewHolder, item: Item) {
        val binding: ItemShortsVideoBinding? = helper.getBinding()
        if (binding != null) {
            binding.videoName.text = item.author.nickname
            // Episode items show the description through a string resource that also takes the
            // episode number.
            if (isEpisode(item)) {
                binding.videoDesc.text =
                    context.getString(
                        R.string.item_shorts_episodes_desc,
                        item.episodes,
                        item.desc,
                    )
            } else {
                binding.videoDesc.text =
                    item.desc
            }

            // 加载作者头像
            val header = item.author.avatar_thumb.url_list[0]
            // A null avatar URL clears any pending Glide load on the recycled view before the
            // default icon is set, so an earlier item's avatar cannot arrive late and replace it.
            if (header != null) {
                val url = CdnApi.changeHitCdn(
                    header,
                )
                Glide.with(context).load(url)
                    .placeholder(R.drawable.shorts_author_default_ic).apply(circleCropTransform)
                    .into(binding.authorAvatar)
            } else {
                Glide.with(context).clear(binding.authorAvatar)
                binding.authorAvatar.setImageResource(R.drawable.shorts_author_default_ic)
            }
            binding.authorAvatar.setOnClickListener {
                toShortsMyActivity(item)
            }
            // The like and favourite buttons keep their current state in the view tag as a
            // Boolean. Each click passes the old value on and stores its inverse. The tag is set
            // further down in this method, before any click can happen.
            binding.authorLike.setOnClickListener { button ->
                if (!ClickFilter.isFastClick()) {
                    val didFlag = button.tag as Boolean
                    doDigg(binding, item, didFlag)
                    button.tag = !didFlag
                }
            }
            binding.authorFav.setOnClickListener { button ->
                if (!ClickFilter.isFastClick()) {
                    val didFlag = button.tag as Boolean
                    doFavorite(binding, item, didFlag)
                    button.tag = !didFlag
                }
            }
            // Like state comes from the local WebContext flag first, then from the view model's
            // LiveData for this wow_id, and is false when neither has a value.
            val diggFlag = if (WebContext.isDigg(item.wow_id) != null) {
                WebContext.isDigg(item.wow_id) == true
            } else {
                vm.diggCount[item.wow_id]?.value ?: false
            }
            diggFlag?.let {
                if (it) {
                    binding.authorLike.setImageDrawable(R.drawable.shorts_like_selected)
                    binding.authorLike.tag = true
                } else {
                    binding.authorLike.setImageDrawable(R.drawable.shorts_like_normal)
                    binding.authorLike.tag = false
                }
            }

            // Locally cached counts win over server statistics, so a count changed by doDigg stays
            // visible after the view is recycled and bound again.
            if (WebContext.getDiggCount(item.wow_id) != null) {
                binding.authorLike.setCountText(
                    WebContext.getDiggCount(
                        item.wow_id,
                    )!!,
                )
            } else {
                binding.authorLike.setCountText(
                    item.statistics.digg_count,
                )
            }

            // The favourite state and count are resolved in the same order as the like state and
            // count: local WebContext values, then the view model, then the server statistics.
            val favFlag = if (WebContext.isFav(item.wow_id) != null) {
                WebContext.isFav(item.wow_id) == true
            } else {
                vm.favoriteCount[item.wow_id]?.value ?: false
            }
            favFlag?.let {
                if (it) {
                    binding.authorFav.setImageDrawable(R.drawable.shorts_fav_selected)
                    binding.authorFav.tag = true
                } else {
                    binding.authorFav.setImageDrawable(R.drawable.shorts_fav_normal)
                    binding.authorFav.tag = false
                }
            }
            if (WebContext.getFavCount(item.wow_id) != null) {
                binding.authorFav.setCountText(
                    WebContext.getFavCount(
                        item
                            .wow_id,
                    )!!,
                )
            } else {
                binding.authorFav.setCountText(
                    item.statistics.favorite_count,
                )
            }
            binding.authorShare.setCountText(item.statistics.share_count)
            // INVISIBLE rather than GONE keeps the share button's space, so the other side buttons
            // do not shift when an item has no share_url.
            if (item.share_url.isNullOrEmpty()) {
                binding.authorShare.visibility = View.INVISIBLE
            } else {
                binding.authorShare.visibility = View.VISIBLE
                binding.authorShare.setOnClickListener {
                    doShare(binding, item)
                }
            }
            // The buy tip is shown for pay-per-view items not yet bought. handleOrderResult sets
            // ordered to 1 and ppv to 0 and rebinds the item, which hides the tip.
            if (item.ppv >= 1 && item.ordered == 0) {
                binding.seriesBuyTipLayout.visibility = View.VISIBLE
                binding.seriesBuyTipLayout.setOnClickListener {
                    if (!ClickFilter.isFastClick()) {
                        doBuySeries(item)
                    }
                }
            } else {
                binding.seriesBuyTipLayout.visibility = View.GONE
            }
            // Only covers with tpp equal to 0 are rewritten through CdnApi; other covers load from
            // their URL as given.
            val url = if (item.tpp == 0) {
                CdnApi.changeHitCdn(
                    item.video.cover.url_list[0],
                )
            } else {
                item.video.cover.url_list[0]
            }
            Logger.debugOnly("ivCover url=$url")
            Glide.with(context).load(url)
                .placeholder(R.color.black).error(R.color.black).into(binding.coverImage)
            // Moves views between parents according to feedType. Each move first removes the view
            // from whatever parent it has, because addView throws for a child that still has a
            // parent and recycled views may carry the layout of a different feed type.
            when (feedType) {
                // Series feed: the seek bar, loading line, info block and player surface are
                // placed above the adapter space, and the collection layout is moved into that
                // space, centred, 36dp high with 10dp side margins, on the series-mode background.
                FeedType.SERIES_FEED -> {
                    val params =
                        binding.authorSeekBar.layoutParams as RelativeLayout.LayoutParams
                    val loadingParams =
                        binding
                            .loadingLine.layoutParams as RelativeLayout.LayoutParams
                    (binding.authorSeekBar.parent as? ViewGroup)?.removeView(
                        binding
                            .authorSeekBar,
                    )
                    (binding.loadingLine.parent as? ViewGroup)?.removeView(
                        binding
                            .loadingLine,
                    )
                    params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    params.addRule(
                        RelativeLayout.ABOVE,
                        R.id.shorts_adapter_space,
                    )
                    loadingParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    loadingParams.addRule(
                        RelativeLayout.ABOVE,
                        R.id.shorts_adapter_space,
                    )
                    binding.rootLayout.addView(
                        binding.authorSeekBar,
                        params,
                    )
                    binding.rootLayout.addView(
                        binding.loadingLine,
                        loadingParams,
                    )
                    val infoParams =
                        binding.videoInfoLayout.layoutParams as RelativeLayout.LayoutParams
                    infoParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    infoParams.addRule(
                        RelativeLayout.ABOVE,
                        R.id.shorts_adapter_space,
                    )
                    (binding.collectionLayout.parent as? ViewGroup)?.removeView(
                        binding.collectionLayout,
                    )
                    val margin = context.resources.getDimensionPixelSize(R.dimen.dp_10)
                    val linearParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        context.resources.getDimensionPixelSize(R
                            .dimen.dp_36),
                    )
                    linearParams.addRule(
                        RelativeLayout.CENTER_IN_PARENT,
                    )
                    linearParams.setMargins(margin, 0, margin, 0)
                    binding.collectionLayout.setBackgroundResource(
                        R.drawable.shorts_series_mode_bg_shape,
                    )
                    binding.adapterSpace.visibility = View.VISIBLE
                    binding.adapterSpace.setBackgroundColor(context.getColor(R.color.black))
                    binding.adapterSpace.addView(
                        binding.collectionLayout,
                        linearParams,
                    )
                    val surfaceViewParams =
                        binding.surfaceParent.layoutParams as RelativeLayout.LayoutParams
                    surfaceViewParams.addRule(
                        RelativeLayout.ABOVE,
                        R.id.shorts_adapter_space,
                    )
                    surfaceViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    surfaceViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    binding.surfaceParent.layoutParams = surfaceViewParams
                }

                // Single-list feed: the adapter space is shown and the collection layout is taken
                // out of its parent and not added back, while the seek bar and loading line sit
                // above the space and the info block above the seek bar.
                FeedType.SINGLE_LIST_FEED -> {
                    binding.adapterSpace.visibility = View.VISIBLE
                    (binding.collectionLayout.parent as? ViewGroup)?.removeView(
                        binding
                            .collectionLayout,
                    )
                    val params =
                        binding.authorSeekBar.layoutParams as RelativeLayout.LayoutParams
                    val loadingParams =
                        binding
                            .loadingLine.layoutParams as RelativeLayout.LayoutParams

                    (binding.authorSeekBar.parent as? ViewGroup)?.removeView(
                        binding
                            .authorSeekBar,
                    )
                    (binding.loadingLine.parent as? ViewGroup)?.removeView(
                        binding
                            .loadingLine,
                    )
                    params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    params.addRule(
                        RelativeLayout.ABOVE,
                        R.id.shorts_adapter_space,
                    )
                    loadingParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    loadingParams.addRule(
                        RelativeLayout.ABOVE,
                        R.id.shorts_adapter_space,
                    )
                    binding.rootLayout.addView(
                        binding.authorSeekBar,
                        params,
                    )
                    binding.rootLayout.addView(
                        binding.loadingLine,
                        loadingParams,
                    )
                    val infoParams =
                        binding.videoInfoLayout.layoutParams as RelativeLayout.LayoutParams
                    infoParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    // The info block is anchored to the seek bar here instead of the adapter space
                    // used in the series feed.
                    infoParams.addRule(
                        RelativeLayout.ABOVE,
                        R.id.iv_author_seekbar,
                    )
                    val surfaceViewParams =
                        binding.surfaceParent.layoutParams as RelativeLayout.LayoutParams
                    surfaceViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    surfaceViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    binding.surfaceParent.layoutParams = surfaceViewParams
                }

                else -> {
                    binding.adapterSpace.setBackgroundColor(context.getColor(R.color.transparent))
                    binding.adapterSpace.visibility = View.GONE
                    val params =
                        binding.authorSeekBar.layoutParams as RelativeLayout.LayoutParams
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    val loadingParams =
                        binding
                            .loadingLine.layoutParams as RelativeLayout.LayoutParams
                    loadingParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    val infoParams =
                        binding.videoInfoLayout.layoutParams as RelativeLayout.LayoutParams
                    // For episodes the seek bar and loading line are moved inside the collection
                    // layout, and the info block goes above that layout.
                    if (isEpisode(item)) {
                        infoParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        infoParams.addRule(
                            RelativeLayout.ABOVE,
                            R.id.shorts_collection_layout,
                        )
                        (binding.authorSeekBar.parent as? ViewGroup)?.removeView(
                            binding
                                .authorSeekBar,
                        )
                        (binding.loadingLine.parent as? ViewGroup)?.removeView(
                            binding
                                .loadingLine,
                        )
                        binding.collectionLayout.addView(
                            binding.authorSeekBar,
                            params,
                        )
                        binding.collectionLayout.addView(
                            binding.loadingLine,
                            loadingParams,
                        )
                        val collectionParams =
                            binding.collectionLayout.layoutParams as RelativeLayout.LayoutParams
                        collectionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        // If an earlier series-feed bind left the collection layout inside the
                        // adapter space, it is moved back to the root layout, bottom-aligned with
                        // a 36dp height.
                        if (binding.adapterSpace.indexOfChild(
                                binding.collectionLayout,
                            ) != -1
                        ) {
                            binding.adapterSpace.removeView(binding.collectionLayout)
                            val linearParams = RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                context.resources
                                    .getDimensionPixelSize(
                                        R
                                            .dimen.dp_36,
                                    ),
                            )
                            linearParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                            binding.rootLayout.addView(
                                binding.collectionLayout,
                                linearParams,
                            )
                        }
                        binding.collectionLayout.setBackgroundResource(
                            R.drawable.shorts_series_mode_before_bg_shape,
                        )
                    } else {
                        (binding.authorSeekBar.parent as? ViewGroup)?.removeView(
                            binding
                                .authorSeekBar,
                        )
                        (binding.loadingLine.parent as? ViewGroup)?.removeView(
                            binding
                                .loadingLine,
                        )
                        binding.rootLayout.addView(
                            binding.authorSeekBar,
                            params,
                        )
                        binding.rootLayout.addView(
                            binding.loadingLine,
                            loadingParams,
                        )
                        // Without a series bar the info block sits directly above the seek bar,
                        // which is back in the root layout.
                        infoParams.addRule(
                            RelativeLayout.ABOVE,
                            R.id.iv_author_seekbar,
                        )
                    }

                    val surfaceViewParams =
                        binding.surfaceParent.layoutParams as RelativeLayout.LayoutParams
                    val rules =
                        surfaceViewParams.rules
                    // An earlier series-feed bind may have placed the surface above the adapter
                    // space; that rule is removed so the surface fills the item again. A value of
                    // 0 in the rules array means the rule is not set.
                    if (rules[RelativeLayout.ABOVE] != 0) {
                        surfaceViewParams.removeRule(RelativeLayout.ABOVE)
                    }

                    surfaceViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    surfaceViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    binding.surfaceParent.layoutParams = surfaceViewParams
                }
            }
            // The series bar is shown only for episodes. Finished series (series_over equal to 1)
            // get the completed tip in front of the series title and episode count.
            if (isEpisode(item)) {
                binding.collectionLayout.visibility = View.VISIBLE
                if (item.series_over == 1) {
                    val completedTip = context.getString(R.string.shorts_episodes_completed_tip)
                    val seriesText = context.getString(
                        R.string.shorts_episodes_tip_title,
                        item.series_title,
                        item.series_episodes,
                    )
                    val text = completedTip + seriesText
                    binding.collectionText.text = text
                } else {
                    val seriesText = context.getString(
                        R.string.shorts_episodes_tip_title,
                        item.series_title,
                        item.series_episodes,
                    )
                    binding.collectionText.text = seriesText
                }
            } else {
                binding.collectionLayout.visibility = View.GONE
            }
            // The listener is set for every item, even while the bar is hidden, and opens the
            // episode selection popup.
            binding.collectionLayout.setOnClickListener {
                if (!ClickFilter.isFastClick()) {
                    doShowEpisodesSelect(binding, item)
                }
            }
        }
    }

    /**
     * Buying requires login. checkLogin gets two blocks: one that opens the login page of the host
     * activity (only ShortsNavActivity and ShortsPlayerActivity hosts are handled), and a trailing
     * one that records orderItem for doCRC and shows the buy popup with this adapter as its order
     * callback.
     */
    private fun doBuySeries(item: Item) {
        LoginInterceptCoroutinesManager.get().checkLogin({
            when (context) {
                is ShortsNavActivity -> {
                    // 去登录
                    (context as ShortsNavActivity).gotoLoginPage(item)
                }

                is ShortsPlayerActivity -> {
                    (context as ShortsPlayerActivity).gotoLoginPage(item)
                }
            }
        }) {
            orderItem = item
            episodesBuyPopup = EpisodesBuyPopup(
                context,
                item,
                this,
            )
            XPopup.Builder(context).R(false)
                .asCustom(episodesBuyPopup).show()
        }
    }

    /**
     * Same toggle as doDigg, for favourites, but run only through the login check. The base count
     * is the cached favourite count or the server favorite_count, then moves by one; for example,
     * favorite_count 4 with no cache gives 5 on favourite. The count and flag are cached, and
     * UB_FAVORITE or UB_CANCEL_FAVORITE is reported.
     */
    private fun doFavorite(binding: ItemShortsVideoBinding, item: Item, didFlag: Boolean) {
        LoginInterceptCoroutinesManager.get().checkLogin({
            when (context) {
                is ShortsNavActivity -> {
                    // 去登录
                    (context as ShortsNavActivity).gotoLoginPage(item)
                }

                is ShortsPlayerActivity -> {
                    (context as ShortsPlayerActivity).gotoLoginPage(item)
                }
            }
        }) {
            var count: Int
            val code: UserBehaviorCode
            if (!didFlag) {
                code = UserBehaviorCode.UB_FAVORITE
                binding.authorFav.setImageDrawable(R.drawable.shorts_fav_selected)
                count =
                    if (WebContext.getFavCount(
                            item
                                .wow_id,
                        ) != null
                    ) {
                        WebContext.getFavCount(
                            item
                                .wow_id,
                        )!!
                    } else {
                        item.statistics.favorite_count
                    }
                count += 1
            } else {
                code = UserBehaviorCode.UB_CANCEL_FAVORITE
                binding.authorFav.setImageDrawable(R.drawable.shorts_fav_normal)
                count = if (WebContext.getFavCount(item.wow_id) != null) {
                    WebContext.getFavCount(item.wow_id)!!
                } else {
                    item.statistics.favorite_count
                }
                count -= 1
            }
            binding.authorFav.setCountText(count)
            WebContext.putFavCount2Local(item.wow_id, count)
            WebContext.putFav2Local(item.wow_id, !didFlag)
            vm.userBehavior(
                item.`_code`,
                code,
                item.wow_id,
                getCurrentPosition(binding),
            )
        }
    }

    /**
     * Runs on the main looper, so the list data changes and notifyItemChanged happen on the UI
     * thread whatever thread calls back. The received crc must equal the one doCRC rebuilds,
     * ignoring case. Only then is each list item whose episodes number is in orderedArray marked
     * bought and redrawn; for example, orderedArray [2, 3] updates the items for episodes 2 and 3,
     * and the buy popup is closed. On a mismatch nothing changes except a debug log line.
     */
    private fun handleOrderResult(crc: String?, sid: String?, orderedArray: IntArray) {
        mainHandler.post {
            val clientCRC = doCRC(orderedArray, sid)
            Logger.debugOnly(
                ShortsVideoAdapter::class.java.simpleName,
                "clientCRC=$clientCRC",
            )
            if (crc.equals(clientCRC, true)) {
                data.forEachIndexed { index, series ->
                    if (orderedArray.contains(series.episodes)) {
                        series.ordered = 1
                        series.ppv = 0
                        notifyItemChanged(index)
                    }
                }
                episodesBuyPopup?.dismiss()
            } else {
                Logger.debugOnly(
                    ShortsVideoAdapter::class.java.simpleName,
                    "ordered failed",
                )
            }
        }
    }

    /**
     * Registers the order result handler when the adapter is built, so the adapter must be created
     * with a ShortsMainFragment owner early in that fragment's lifecycle. Only RESULT_OK results
     * carrying an "ordered" int array reach handleOrderResult, together with the "crc" and "sid"
     * extras; anything else is ignored.
     */
    init {
        episodesOrderResultLauncher = (lifecycleOwner as ShortsMainFragment).registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) {
            if (it.resultCode == Activity.RESULT_OK) {
                it.data?.let { data ->
                    data
                        .getIntArrayExtra("ordered")?.let { ordered ->
                            handleOrderResult(
                                data.getStringExtra("crc"),
                                data.getStringExtra("sid"), ordered,
                            )
                        }
                }
            }
        }
    }
}
