/*
 * Plain key and value string pair; equality compares both fields.
 */
package cn.drarito.video.shorts.model

data class Settings(
    val Key: String,
    val Value: String
)
