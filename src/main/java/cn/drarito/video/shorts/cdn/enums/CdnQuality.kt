/*
 * Orders CDN quality tiers by priority, from High at 4 down to Error at 0.
 */
package cn.drarito.video.shorts.cdn.enums

enum class CdnQuality(val priority: Int) {
    High(4),
    Main(3),
    Base(2),
    Low(1),
    Error(0)
}
