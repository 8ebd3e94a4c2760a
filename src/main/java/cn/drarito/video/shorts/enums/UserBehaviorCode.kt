package cn.drarito.video.shorts.enums

/**
 * 用户行为
 */
enum class UserBehaviorCode(val code: Int) {
    /// 点赞
    UB_DIGG(11),

    /// 分享
    UB_SHARE(12),

    /// 不感兴趣
    UB_UNINTERESTED(13),

    /// 取消点赞
    UB_CANCEL_DIGG(14),

    /// 收藏
    UB_FAVORITE(15),

    /// 取消收藏
    UB_CANCEL_FAVORITE(16),

    /// 播放进度上报
    UB_PLAY_REPORT(101),

    /// 用户轨迹日志
    UB_CLIENT_LOG(201)
}
