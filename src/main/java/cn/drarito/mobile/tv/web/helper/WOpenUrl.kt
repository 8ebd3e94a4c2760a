package cn.drarito.mobile.tv.web.helper

/**
 * @说明 跳转类型的页面信息跳转类
 */
data class WOpenUrl(val type: Int, val url: String)
