/*
 * Stateless helpers built on java.net.URL parsing that derive a base URL, take the first host
 * label, or move another URL's scheme and host into a URL.
 */
package cn.drarito.video.shorts.cdn.utils

import java.net.URL

object DomainUtils {

    /**
     * 根据传入的API字符串获取对应的baseUrl
     */
    fun getBaseUrl(urlString: String): String? {
        try {
            val url = URL(urlString)
            val baseUrl = "${url.protocol}://${url.host}".let {
                                if (url.port == -1) it else "$it:${url.port}"
            }
            return "$baseUrl/" // 添加斜槓 "/"
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun getCdnNode(videoUrl: String?): String? {
        try {
            // 创建 URL 对象
            val url = URL(videoUrl)
            // 获取完整的 Host 部分
            val host = url.host
            // 分割 Host，获取第一部分（即 Endpoint）
            return host.split(".")[0]
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * 根据传入的新URL替换原始URL的域名
     */
    fun replaceDomain(url: String, cdnUrl: String): String {
        // Only scheme and host text are replaced, so the path, query and old port stay. A
        // malformed input throws.
        val oldUrl = URL(url)
        val oldDomain = oldUrl.host
        val oldProtocol = oldUrl.protocol

        val newUrl = URL(cdnUrl)
        val newProtocol = newUrl.protocol
        val newDomain = newUrl.host

        // 替换协议部分
        val modifiedUrlWithNewProtocol = url.replaceFirst(oldProtocol, newProtocol, ignoreCase = false)

        // 替换域名部分
        return modifiedUrlWithNewProtocol.replaceFirst(oldDomain, newDomain, ignoreCase = false)
    }
}
