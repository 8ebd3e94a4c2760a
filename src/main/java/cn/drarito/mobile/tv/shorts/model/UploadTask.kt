package cn.drarito.mobile.tv.shorts.model

/**
 * One block of a file to upload: the cover (ft 1) or a chunk of the video (ft 2) of video wid,
 * starting at byte offset index of a file of fs bytes; end is 1 on the last block.
 *
 * Not a data class: tasks are HashMap keys and isUploaded changes after they are stored, so
 * identity is what tells two tasks apart.
 */
class UploadTask(
    val wid: Long,
    val uid: Long,
    val ft: Int,
    val mime: String,
    val fs: Long,
    val md5: String,
    val index: Long,
    val block: ByteArray,
    val end: Int,
    val name: String,
    var isUploaded: Boolean
)
