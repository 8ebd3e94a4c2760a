/*
 * Holds one reply to the resource version query, parsed as the body of
 * ResourceUpdateService.versionQuery; only url is declared nullable.
 */
package cn.drarito.mobile.tv.resource.model

data class ResourceResult(
    val communityPkgName: String,
    val description: String,
    val interval: Int,
    val isCommunity: Int,
    val md5sum: String,
    val msg: String,
    val name: String,
    val necessary: Int,
    val silent: Int,
    val size: Int,
    val status: Int,
    val type: String,
    val updateType: Int,
    val url: String?,
    val version: String
)
