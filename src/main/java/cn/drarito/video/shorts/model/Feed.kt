/*
 * Bundles an Extra, a list of Item entries, a status code and scalar fields.
 */
package cn.drarito.video.shorts.model

data class Feed(
    val extra: Extra,
    val item_list: List<Item>,
    val status_code: Int,
    val uid: Long,
    val coords: String,
    val item_index: Int,
    val item_eol: Int
)
