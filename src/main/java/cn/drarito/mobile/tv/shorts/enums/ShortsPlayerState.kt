package cn.drarito.mobile.tv.shorts.enums

/**
 * Declaration order runs from start to end of playback.
 */
enum class ShortsPlayerState {
    // 初始化中
    IDLE,

    // 缓冲中
    BUFFERING,

    // 已准备完成，可以开始播放
    PLAYING,

    // 暂停
    PAUSED,

    // 播放所有内容结束
    ENDED,
}
