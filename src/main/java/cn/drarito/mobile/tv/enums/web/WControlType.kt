package cn.drarito.mobile.tv.enums.web

/**
 * Each entry carries the integer code type, from 0 to 3.
 */
enum class WControlType (val type:Int){
    VOD(0),//点播
    LIVE(1),//直播
    PLAY_BACK(2),//回看
    VIRTUAL(3),//虚拟频道
}
