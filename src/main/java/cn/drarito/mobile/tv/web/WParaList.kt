/*
 * Holds one fixed set of named parameter values as an immutable record, some as text and some as
 * whole numbers; nothing here parses, checks or converts them.
 */
package cn.drarito.mobile.tv.web

/**
 * Every one of the thirty properties is a non-null val with no default, so each must be supplied
 * at construction and a change means building a new instance, for example with copy.
 */
data class WParaList
(
    val AfterPlayingBuffer: String,
    val AppStoreWebCacheTime: Int,
    val ChannelDelay: String,
    val ContentListCache: Int,
    val ContinuousPlayTime: String,
    val CountdownTime: String,
    val HeartInterval: String,
    val LoginHeartInterval: String,
    val MaxSpeed: String,
    val MulStartPlayBuffer: Int,
    val NewHeartInterval: String,
    val NewPlayTalkInterval: String,
    val NoOperationTime: Int,
    val NoTipsBuffer: String,
    val OfflineCache: Int,
    val PageProgramCacheTIme: Int,
    val PlayTalkInterval: String,
    val RecommendProgramCacheTime: Int,
    val ScheduleCache: Int,
    val ServerTime: Int,
    val SharePWD: Int,
    val SleepEndTime: String,
    val SleepNoOperationTime: String,
    val SleepStartTime: String,
    val StartPlayBuffer: String,
    val Timezone: String,
    val ZombieEndTime: String,
    val ZombieStartTime: String,
    val offlineflag: Int,
    val offlinetimes: String
)
