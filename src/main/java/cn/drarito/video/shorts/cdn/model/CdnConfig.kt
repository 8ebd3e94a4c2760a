/*
 * Groups kbps thresholds, mode, sample, test cycle and a replaceable CDN list.
 */
package cn.drarito.video.shorts.cdn.model

data class CdnConfig(
    val baseKbps: Int,
    var cdns: List<Cdn>,
    val highKbps: Int,
    val mainKbps: Int,
    val mode: Int,
    val sample: String,
    val testCycle: Int
)
