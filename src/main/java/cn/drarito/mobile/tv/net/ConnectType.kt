/*
 * Maps integer connection codes to three singleton types. convert2Type turns 1 into Wifi, 2 into
 * Mobile and any other value into None.
 */
package cn.drarito.mobile.tv.net

sealed class ConnectType(val value: Int) {
    companion object {
        fun convert2Type(value: Int): ConnectType {
            return when (value) {
                Mobile.value -> Mobile
                Wifi.value -> Wifi
                else -> None
            }
        }
    }

    object None : ConnectType(0)
    object Wifi : ConnectType(1)
    object Mobile : ConnectType(2)
}
