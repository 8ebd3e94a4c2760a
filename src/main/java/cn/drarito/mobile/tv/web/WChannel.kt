/*
 * Channel record with channel-specific fields; as a data class, its equality and copy cover only
 * these constructor fields, not the inherited content fields.
 */
package cn.drarito.mobile.tv.web

data class WChannel(
    val CatalogID: String,
    val AdURI: Any,
    val ChannelNumber: String,
    val ChannelType: Int,
    val HlsPlayDrm: Int,
    val LimitBackPlay: Int,
    val LiveChannelType: Int,
    val LogoURI: String,
    val MultPlayDrm: Int,
    val MultiPlayUrl: Any,
    val SplitInfo: String,
    val SwitchURI: Any,
    val VolumeOffset: Int,
    val WatermarkPos: Int,
    val WatermarkURI: String
) : WBaseVideoInfo()
