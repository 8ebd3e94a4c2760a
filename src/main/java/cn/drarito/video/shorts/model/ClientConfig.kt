/*
 * Holds a Domain and, unlike its sibling models, is not Parcelable.
 */
package cn.drarito.video.shorts.model

data class ClientConfig(
    val domain: Domain
)
