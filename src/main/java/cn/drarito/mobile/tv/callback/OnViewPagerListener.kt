package cn.drarito.mobile.tv.callback

import android.view.View

/**
 *  viewpager监听
 */
interface OnViewPagerListener {
    /**
     * 初始化完成
     */
    fun onInitComplete()

    /**
     * 释放页面
     */
    fun onPageRelease(isNext: Boolean, position: Int, itemView: View)

    /**
     * 选中
     */
    fun onPageSelected(position: Int, isBottom: Boolean)
}
