/*
 * Process-wide mutable holder for one Item and its list; clear resets both to null.
 */
package cn.drarito.mobile.tv.shorts.web

import cn.drarito.video.shorts.model.Item

import java.util.ArrayList

/**
 * 点播短剧的全局数据
 */
object GlobalShortsData {

    var item : Item? = null

    var itemList: ArrayList<Item>? = null

    fun clear(){
        item = null
        itemList = null
    }

}
