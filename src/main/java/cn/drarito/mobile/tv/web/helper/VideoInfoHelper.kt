/*
 * Converts the beans the web layer sends (video details, series details, channels, schedule syncs,
 * open-player requests and play addresses) into the player's VideoDetailInfo, VideoScheduleInfo
 * and PlayUrl.UrlInfo models, plus a Bundle of start-up parameters. The object holds no state, so
 * each method builds fresh objects from its argument alone. Integer flags become booleans only
 * when they equal exactly 1. Second timestamps are turned into Dates in milliseconds. Child nodes
 * (series episodes, schedule entries) are linked to their parent through setParent, so lookups
 * such as getLinkVodChildFromId depend on the parent's child list being filled elsewhere.
 */
package cn.drarito.mobile.tv.web.helper

import android.os.Bundle
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl
import cn.drarito.mobile.tv.enums.web.WControlType
import cn.drarito.mobile.tv.web.WChannel
import cn.drarito.mobile.tv.web.WOpenPlayerInfo
import cn.drarito.mobile.tv.web.WPlay
import cn.drarito.mobile.tv.web.WSchedule
import cn.drarito.mobile.tv.web.WSeriesDetail
import cn.drarito.mobile.tv.web.WSyncSchedule
import cn.drarito.mobile.tv.web.WVideoDetail
import java.util.Date
import model.ChannelType
import content.ContentType
import model.ScheduleType

/**
 * @说明 转化方法帮助类
 */
object VideoInfoHelper {
    /**
     * 获取到对应的子系列信息
     * @param subSeriesDetails List<WVideoDetail>
     */
    fun createLinkVodSeries(
        subSeriesDetails: MutableList<WVideoDetail>,
        parent: VideoDetailInfo
    ): List<VideoDetailInfo> {
        // Each episode is first built as an ordinary video, and its type is then overwritten with
        // LINK_VOD_CHILD whatever VideoType said. The output keeps the input order, and an empty
        // input gives an empty list.
        val childs = mutableListOf<VideoDetailInfo>()
        subSeriesDetails.forEach {
            createVideoInfo(it)
                .apply {
                    type = ContentType.LINK_VOD_CHILD
                    setParent(parent)
                    childs.add(this)
                }
        }
        return childs
    }

    /**
     * 构建直播时间表
     * @param wSyncSchedule WSyncSchedule
     * @return List<VideoScheduleInfo>?
     */
    fun createLiveSchedules(wSyncSchedule: WSyncSchedule): List<VideoScheduleInfo>? {
        // The channel is converted once, so every schedule entry returned points to this same
        // parent instance. The result is never null, although the return type allows it.
        val videoDetailInfo = createVideoInfo(wSyncSchedule.WChannel)
        val wScheduleList = wSyncSchedule.WScheduleList
        val schedules = mutableListOf<VideoScheduleInfo>()
        wScheduleList.forEach { wSchedule ->
            val scheduleInfo = VideoScheduleInfo()
            scheduleInfo.id = wSchedule.ScheduleID
            scheduleInfo.type = ContentType.SCHEDULE
            scheduleInfo.name = wSchedule.Name
            scheduleInfo.startTimestamp = wSchedule.StartTimestamp
            scheduleInfo.endTimestamp = wSchedule.EndTimestamp
            // Only the value 1 counts as true, so 0, 2 or any other code gives false.
            scheduleInfo.isDisp = (wSchedule.DispFlag == 1)
            scheduleInfo.isUse = (wSchedule.Status == 1)
            scheduleInfo.watermarkUrl = wSchedule.WatermarkURI
            scheduleInfo.watermarkPos = wSchedule.WatermarkPos
            // Schedule type codes 1 to 4 map to VOD, LIVE, PLAY_BACK and AD; any other code, such
            // as 0 or 5, becomes ScheduleType.NULL.
            when (wSchedule.ScheduleType) {
                1 -> scheduleInfo.scheduleType = ScheduleType.VOD
                2 -> scheduleInfo.scheduleType = ScheduleType.LIVE
                3 -> scheduleInfo.scheduleType = ScheduleType.PLAY_BACK
                4 -> scheduleInfo.scheduleType = ScheduleType.AD
                else -> scheduleInfo.scheduleType = ScheduleType.NULL
            }
            // Timestamps arrive in seconds. Multiplying by 1000L keeps the arithmetic in Long, so
            // for example 1700000000 s becomes 1700000000000 ms without Int overflow.
            scheduleInfo.startTime = Date(wSchedule.StartTimestamp * 1000L)
            scheduleInfo.endTime = Date(wSchedule.EndTimestamp * 1000L)
            //添加父节点
            scheduleInfo.setParent(videoDetailInfo)
            schedules.add(scheduleInfo)
        }
        return schedules
    }

    /**
     * 从网页返回中构建出对应的内容来，该方法仅仅构建对应的顶级节点
     * @param wVideoDetail WVideoDetail
     * @return VideoDetailInfo
     */
    fun createVideoInfo(wVideoDetail: WVideoDetail): VideoDetailInfo {
        // Builds only the top-level node. The group carries just its id, and no children or parent
        // are set here.
        return VideoDetailInfo().apply {
            id = wVideoDetail.ContentID
            name = wVideoDetail.Name
            group = GroupInfo().apply { id = wVideoDetail.CategoryId }
            desc = wVideoDetail.Desc
            isPassAuth = (wVideoDetail.IsParentalControl == 1)
            isEncryption = (wVideoDetail.IsEncryption == 1)
            isFree = (wVideoDetail.IsFree == 1)
            isFingerprint = (wVideoDetail.IsFingerprint == 1)
            // The numeric VideoType is mapped through ContentType.fromValue.
            type = getVideoType(wVideoDetail.VideoType)
            length = wVideoDetail.Length
            imageUrl = wVideoDetail.ImageURI
            isForcedWatermark = wVideoDetail.IsForcedWatermark
            releaseDate = wVideoDetail.ReleaseDate
            actor = wVideoDetail.Actor
            director = wVideoDetail.Director
            language = wVideoDetail.Language
        }
    }

    private fun getVideoType(type: Int): ContentType {
        return ContentType.fromValue(type)
    }

    /**
     * 从父节点信息及其对应的id获取到子节点信息
     * @param cid String ： 视频id
     * @param linkVodParentInfo 父节点信息
     * @return VideoBaseInfo?
     */
    fun getLinkVodChildFromId(cid: String, linkVodParentInfo: VideoDetailInfo): VideoBaseInfo? {
        // Performs a linear, case-insensitive id match and returns the first hit. A null child
        // list or no match returns null.
        linkVodParentInfo.child?.forEach {
            if (cid.equals(it.id, true)) {
                return it
            }
        }
        return null
    }

    /**
     * 将wplay对象的数据转化为UrlInfo数据
     * @param wPlay WPlay
     * @return UrlInfo
     */
    fun getUrlInfoFromWPlay(wPlay: WPlay): PlayUrl.UrlInfo {
        // Only MultPlayDrm == 1 turns on multi-DRM, and the spare domain is copied as the second
        // domain.
        return PlayUrl.UrlInfo().apply {
            mainDomain = wPlay.MainDomain
            isMultDrm = wPlay.MultPlayDrm == 1
            url = wPlay.Path
            secondDomain = wPlay.SpareDomain
            outsiteURI = wPlay.OutsiteURI
        }
    }

    /**
     * 设置播放的参数信息
     * @param wOpenPlayerInfo WOpenPlayerInfo
     * @param lastCid String?
     * @param liveDelayTime Int
     */
    fun setupParamsFromWOpenPlayerInfo(
        wOpenPlayerInfo: WOpenPlayerInfo,
        lastCid: String?,
        liveDelayTime: Int
    ): Bundle {
        // Both branches write the same "PLAY_POSITION" key, so the second one wins. For example,
        // with VOD bookmark 120, lastCid equal to cid and liveDelayTime 30, the Bundle ends with
        // 30.
        val params = Bundle()
        //断点续播 只取点播的,lastCid表示是否切台，这里代表的是上一次播放的cid，不为null时liveDelayTime才有效
        if (wOpenPlayerInfo.bookmark > 0 && wOpenPlayerInfo.controltype == WControlType.VOD.type) {
            //如果bookmark大于0则为点播的断点续播时间
            params.putInt("PLAY_POSITION", wOpenPlayerInfo.bookmark)
        }
        // This branch applies only when the previous cid matches the current one and the delay is
        // positive. A null lastCid or a zero delay leaves any bookmark value in place.
        if (lastCid != null && lastCid == wOpenPlayerInfo.cid && liveDelayTime > 0) {
            params.putInt("PLAY_POSITION", liveDelayTime)
        }
        //设置sid
        if (wOpenPlayerInfo.sid.isNotEmpty()) {
            // The sid is added only when non-empty, while PLAY_URL below is always put, even if it
            // is empty.
            params.putString("sid", wOpenPlayerInfo.sid)
        }
        //设置播放地址
        params.putString("PLAY_URL", wOpenPlayerInfo.playurl)
        return params
    }

    /**
     * 从网页传入的opr对象中获取数据生成VideoBaseInfo对象
     * @param wOpenPlayerInfo WOpenPlayerInfo
     * @return VideoBaseInfo
     */
    fun setupVideoInfoFromWOpenPlayerInfo(wOpenPlayerInfo: WOpenPlayerInfo): VideoBaseInfo {
        // fromControlType may return null, and that null is passed on as the resulting type at the
        // end.
        val type: ContentType? = ContentType.fromControlType(wOpenPlayerInfo.controltype)
        // A schedule request becomes a VideoScheduleInfo whose id is the sid. The request's cid
        // and title are used to create a LIVE parent, instead of looking up an existing channel.
        val videoInfo: VideoBaseInfo = if (type == ContentType.SCHEDULE) {
            VideoScheduleInfo().apply {
                id = wOpenPlayerInfo.sid
                // Second values are converted to millisecond Dates, and the raw seconds are also
                // kept as timestamps.
                startTime = Date(wOpenPlayerInfo.starttime * 1000L)
                endTime = Date(wOpenPlayerInfo.endtime * 1000L)
                startTimestamp = wOpenPlayerInfo.starttime
                endTimestamp = wOpenPlayerInfo.endtime
                val parentInfo = VideoDetailInfo()
                //将父系信息内容更改了也就是前端传了什么就是什么数据
                parentInfo.id = wOpenPlayerInfo.cid
                parentInfo.type = ContentType.LIVE
                parentInfo.name = wOpenPlayerInfo.title
                setParent(parentInfo)
            }
        } else {
            VideoDetailInfo().apply {
                id = wOpenPlayerInfo.cid
                // Only the LIVE control type gets a currentSchedule. That schedule carries the sid
                // and raw timestamps but no Date fields.
                if (wOpenPlayerInfo.controltype == WControlType.LIVE.type) {
                    currentSchedule = VideoScheduleInfo().apply {
                        id = wOpenPlayerInfo.sid
                        startTimestamp = wOpenPlayerInfo.starttime
                        endTimestamp = wOpenPlayerInfo.endtime
                    }
                }
                name = wOpenPlayerInfo.title
            }
        }
        // The type is assigned after construction for both branches, overriding anything set
        // during building.
        videoInfo.type = type
        return videoInfo
    }

    /**
     * 生成顶级层视频内容信息
     * @param wSeriesDetail WSeriesDetail
     * @return VideoDetailInfo
     */
    fun createVideoInfo(wSeriesDetail: WSeriesDetail): VideoDetailInfo {
        // A series is always typed LINK_VOD, and childCount comes from SeriesCount. Episodes are
        // not built here; createLinkVodSeries does that.
        return VideoDetailInfo().apply {
            id = wSeriesDetail.ContentID
            name = wSeriesDetail.Name
            group = GroupInfo().apply { id = wSeriesDetail.CategoryId }
            desc = wSeriesDetail.Desc
            isPassAuth = (wSeriesDetail.IsParentalControl == 1)
            isEncryption = (wSeriesDetail.IsEncryption == 1)
            isFree = (wSeriesDetail.IsFree == 1)
            isFingerprint = (wSeriesDetail.IsFingerprint == 1)
            trailerTime = wSeriesDetail.TrailerTime
            isHasTrailer = (wSeriesDetail.HasTrailer == 1)
            trailerLength = wSeriesDetail.TrailerLength
            childCount = wSeriesDetail.SeriesCount
            type = ContentType.LINK_VOD
            imageUrl = wSeriesDetail.ImageURI
            isForcedWatermark = wSeriesDetail.IsForcedWatermark
            releaseDate = wSeriesDetail.ReleaseDate
            actor = wSeriesDetail.Actor
            director = wSeriesDetail.Director
            language = wSeriesDetail.Language
        }
    }

    /**
     * 生成顶级层频道内容对象
     * @param wChannel WChannel
     * @return VideoDetailInfo
     */
    fun createVideoInfo(wChannel: WChannel): VideoDetailInfo {
        return VideoDetailInfo().apply {
            id = wChannel.ContentID
            name = wChannel.Name
            group = GroupInfo().apply { id = wChannel.CategoryId }
            desc = wChannel.Desc
            isPassAuth = (wChannel.IsParentalControl == 1)
            isEncryption = (wChannel.IsEncryption == 1)
            isFree = (wChannel.IsFree == 1)
            isFingerprint = (wChannel.IsFingerprint == 1)
            // Channel codes 1, 2 and 3 map to VIRTUAL_LIVE, LIVE and COD. Any other code leaves
            // type at VideoDetailInfo's default.
            when (wChannel.ChannelType) {
                1 -> type = ContentType.VIRTUAL_LIVE
                2 -> type = ContentType.LIVE
                3 -> type = ContentType.COD
            }
            imageUrl = wChannel.LogoURI
            // The cast succeeds only when MultiPlayUrl is a String or null; any other runtime type
            // throws ClassCastException.
            mutiPlayUrl = wChannel.MultiPlayUrl as String?
            volumeOffset = wChannel.VolumeOffset
            // The raw LiveChannelType code is mapped through ChannelType.fromValue, and the
            // watermark settings are copied unchanged.
            liveChannelType = ChannelType.fromValue(wChannel.LiveChannelType)
            watermarkUrl = wChannel.WatermarkURI
            watermarkPos = wChannel.WatermarkPos
        }
    }
}
