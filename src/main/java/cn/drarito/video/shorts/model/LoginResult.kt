/*
 * Holds a status code together with a user's identity, profile text, settings list, domain and
 * statistics.
 */
package cn.drarito.video.shorts.model

/**
 * Unlike Item and PlayUrl, this type is not Parcelable, and none of its fields is nullable.
 */
data class LoginResult(val code: Int,
                       val uid: Long,
                       val unique_id: String,
                       val nickname: String,
                       val signature: String,
                       val avatar: String,
                       val sex: Int,
                       val email: String,
                       val ia: Int,
                       val settings: List<Settings>,
                       val domain: Domain,
                       val desc: String,
                       val statistics: Statistics)
