package cn.drarito.mobile.tv.shorts.enums

enum class ShortsPlayerType {
    /**
     * Names match the player libraries; renaming them changes their name strings.
     */
    ExoPlayer,
    Media3ExoPlayer,
}
