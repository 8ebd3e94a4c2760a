/*
 * Lets the user add a description and publish a picked local video as a short. The send click
 * measures the video and asks the view model to create a record, and a successful reply's id
 * starts software transcoding into a private temp file. Transcoding fills the first 30% of the
 * progress bar. The transcoded file is then cut into 1 MiB chunk tasks with a JPEG of the cover
 * image put in front, and the view model uploads them while its progress fills the remaining 70%.
 * If any task fails, the tasks ahead of the first failure are flagged uploaded and the button
 * becomes a continue button that resends the same list.
 */
package cn.drarito.mobile.tv.activity.shorts

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.base.BaseShortsDataBindingActivity
import cn.drarito.mobile.tv.databinding.ActivityShortsUploadBinding
import cn.drarito.mobile.tv.shorts.file.FileTranscodeUtils
import cn.drarito.mobile.tv.shorts.file.TranscodeListener
import cn.drarito.mobile.tv.shorts.model.UploadTask
import cn.drarito.mobile.tv.viewmodel.ShortsUploadViewModel
import cn.drarito.video.shorts.ShortsApi
import com.luck.picture.lib.entity.LocalMedia
import pathutils.FilePathUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import hashing.CodeHasher
import files.FileBytesUtils
import util.StringUtils
import uriutils.UriUtils

class ShortsUploadActivity : BaseShortsDataBindingActivity<ActivityShortsUploadBinding, ShortsUploadViewModel>(),
    View.OnClickListener {

    /**
     * Read from the intent in initData and put into every upload task and the create request; 0
     * when the extra is missing.
     */
    private var uid = 0L
    /**
     * Cover image decoded from the intent's path; it is both shown scaled in the preview and
     * compressed into the thumbnail upload task, and it is recycled in onDestroy.
     */
    var bitmap: Bitmap? = null
    private var localMedia: LocalMedia? = null
    val transcode = FileTranscodeUtils()
    /**
     * Kept so the resume branch of onClick can detach the previous completion observer before
     * startUploadTask registers a new one.
     */
    private var completeObserver: Observer<Boolean>? = null
    /**
     * Set in onCreate to temp.mp4 under the app's private files directory; transcodeAndUpload
     * writes to it and upload reads it, so each new transcode reuses the same file.
     */
    private var filePathTranscode = ""
    // 用于FileTranscodeUtils转码
    private var transcodeBitrate = -1

    // 每个媒体可能会被切片
    private var taskList: MutableList<UploadTask> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any click, since transcodeAndUpload and upload both read this path.
        filePathTranscode = "${filesDir.absolutePath}/temp.mp4"
    }

    override fun initDataBinding(): ActivityShortsUploadBinding {
        return ActivityShortsUploadBinding.inflate(layoutInflater)
    }

    override fun initData() {
        uid = intent.getLongExtra("uid", 0L)
        localMedia = intent.getParcelableExtra("currentLocalMedia")
        val path = intent.getStringExtra("path")
        mBinding.uploadButton.setOnClickListener(this)
        mBinding.backButton.setOnClickListener(this)
        mBinding.backText.setOnClickListener(this)
        mBinding.deleteButton.setOnClickListener(this)

        // A reply with code 0 carries the new record's id in desc, which becomes the wid of every
        // upload task; any other code re-enables the button that onClick disabled.
        mViewModel.createResultLiveData.observe(this) {
            if (it.code == 0) {
                transcodeAndUpload(it.desc.toLong())
            } else {
                mBinding.uploadButton.isEnabled = true
                Toast.makeText(this, resources.getString(R.string.shorts_network_err), Toast.LENGTH_LONG).show()
            }
        }
        // Decoding runs on the IO dispatcher inside decodeBitmap, and handleCoverImage resumes on
        // the main thread to scale and show the result.
        lifecycleScope.launch {
            val coverFile = File(path!!)
            Logger.debugOnly("awaitPath=$path")
            bitmap = decodeBitmap(coverFile)
            handleCoverImage()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        taskList.clear()
        // Stops any transcoding still running so its listener does not touch views after the
        // activity is gone.
        transcode.cancelTranscode()
        bitmap?.recycle()
        bitmap = null
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.shorts_upload_btn -> {
                //判空
                if (StringUtils.isEmpty(mBinding.editText.text.toString().trim())) {
                    Toast.makeText(this, resources.getString(R.string.shorts_input_desc), Toast.LENGTH_SHORT).show()
                    return
                }
                // Disabled here so a second tap cannot start a duplicate request; the failure
                // paths and completeObserver turn it back on.
                mBinding.uploadButton.isEnabled = false
                //是否是继续上传
                if (resources.getString(R.string.shorts_publish_continue) == mBinding.uploadButton.text) {
                    // Without removing it, the old closure would keep reacting to completeLiveData
                    // alongside the one startUploadTask adds.
                    completeObserver?.let { mViewModel.completeLiveData.removeObserver(it) }
                    startUploadTask(taskList)
                } else {
                    if (localMedia != null && localMedia!!.duration > 0) {
                        // The division is truncated to a whole number before the multiply by 8, so
                        // size 4000 and duration 10 give 400 * 8 = 3200, while size 4005 gives the same
                        // value.
                        var bitrate = (localMedia!!.size / localMedia!!.duration).toInt() * 8
                        val maxAllowedKbps = ShortsApi.loginResult?.settings?.firstOrNull { it.Key == "maxAllowedKbps" }

                        // When the server setting exists and the computed value exceeds it, both
                        // the bitrate sent in the request and the transcoding bitrate drop to the
                        // cap; otherwise transcodeBitrate keeps its earlier value, -1 at first.
                        if (maxAllowedKbps != null && bitrate > maxAllowedKbps.Value.toInt()) {
                            bitrate = maxAllowedKbps.Value.toInt()
                            transcodeBitrate = bitrate
                        }

                        val filePathShow =   //判断是否是uri
                            if (UriUtils.isContentUri(localMedia!!.path)) {
                                FilePathUtils.getPath(this, Uri.parse(localMedia!!.path))
                            } else {
                                localMedia!!.path
                            }

                        // 获取视频的尺寸
                        val retriever = MediaMetadataRetriever()
                        var videoWidth: Int
                        var videoHeight: Int
                        val rotation: Int
                        // The finally releases the retriever even when setDataSource fails or a
                        // metadata value is missing and the non-null assertion throws; the
                        // exception still leaves onClick.
                        try {
                            retriever.setDataSource(filePathShow)

                            videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!.toInt()
                            videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!.toInt()
                            rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)!!.toInt()
                        } finally {
                            retriever.release()
                        }

                        // 如果视频是旋转的，则交换宽度和高度
                        if (rotation == 90 || rotation == 270) {
                            val temp = videoWidth
                            videoWidth = videoHeight
                            videoHeight = temp
                        }

                        val targetWidth = videoWidth
                        val targetHeight = videoHeight

                        Logger.debugOnly("width=$targetWidth,height=$targetHeight")
                        val param = HashMap<String, Any>()
                        param["uid"] = uid
                        param["type"] = 1
                        param["title"] = mBinding.editText.text.toString()
                        param["description"] = mBinding.editText.text.toString()
                        param["duration"] = localMedia!!.duration
                        param["width"] = targetWidth
                        param["height"] = targetHeight
                        param["bitrate"] = bitrate

                        // Only sends the request; transcoding starts later, when
                        // createResultLiveData reports success.
                        mViewModel.createShortsVideo(param)
                    }
                }
            }

            R.id.shorts_upload_delete_btn, R.id.shorts_upload_back, R.id.shorts_upload_back_text -> {
                finish()
            }
        }
    }

    // 文件切片上传
    private suspend fun addChunkFileUploadTask(file: File, wid: Long) {
        val fileLength = file.length()
        Logger.debugOnly("file=${file.absolutePath}")
        // The hash covers the whole file and is copied into every chunk task, so the file is read
        // fully once before chunking.
        val md5 = getMd5(FileBytesUtils.inputStream2Byte(file.inputStream()))
        Logger.debugOnly("md5=$md5")
        val maxLength = 1024 * 1024
        var offset = 0L
        while (offset < fileLength) {
            val block = FileBytesUtils.readChunk(offset, file, maxLength)
            if (block != null) {
                // end marks the last chunk: a 2.5 MiB file yields offsets 0, 1048576 and 2097152,
                // and only the third has 2097152 + 1048576 >= 2621440. A zero-length file yields
                // no tasks.
                val end = offset + maxLength >= fileLength
                val task = UploadTask(wid, uid, 2, "mp4", file.length(), md5, offset, block, if (end) 1 else 0, file.name, false)
                taskList.add(task)
                offset += block.size
            }
        }
    }

    private suspend fun addThumbUploadTask(wid: Long, file: File) {
        // With no decoded cover, no thumbnail task is added and only the video chunks are sent.
        val frameBitmap = bitmap ?: return

        val stream = ByteArrayOutputStream()
        frameBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val thumbBuffer = stream.toByteArray()
        val thumbMd5 = getMd5(thumbBuffer)
        val size = thumbBuffer.size
        val thumbTask = UploadTask(wid, uid, 1, "jpg", size.toLong(), thumbMd5, 0, thumbBuffer, 1, file.name, false)
        // Inserted at index 0 so the thumbnail is the first task sent, ahead of the video chunks
        // added before it.
        taskList.add(0, thumbTask)
    }

    private suspend fun getMd5(byteArray: ByteArray): String {
        return withContext(Dispatchers.IO) {
            CodeHasher.md5(byteArray)
        }
    }

    suspend fun decodeBitmap(file: File): Bitmap? = withContext(Dispatchers.IO) {
        file.inputStream().use { BitmapFactory.decodeStream(it) }
    }

    fun handleCoverImage() {
        if (bitmap == null) {
            return
        }

        //loaded bitmap
        val originalWidth = bitmap!!.width
        val originalHeight = bitmap!!.height

        //获取原始比例
        val scaleW = mBinding.uploadImage.width.toFloat() / originalWidth
        val scaleH = mBinding.uploadImage.height.toFloat() / originalHeight

        //缩放
        val scale = scaleW.coerceAtMost(scaleH)
        val matrix = Matrix()
        matrix.postScale(scale, scale) //缩放
        val scaledBitmap = Bitmap.createBitmap(bitmap!!, 0, 0, originalWidth, originalHeight, matrix, true)
        mBinding.uploadImage.setImageBitmap(scaledBitmap)
    }

    fun upload(wid: Long) {
        lifecycleScope.launch {
            val tempVideo = filePathTranscode
            Logger.debugOnly("filePathTranscode=$tempVideo")
            val file = File(tempVideo)
            // Without a transcoded file nothing is queued and the progress bar stays at 30%.
            if (!file.exists()) {
                return@launch
            }

            // Chunk tasks must be added first, because addThumbUploadTask then puts the thumbnail
            // ahead of them.
            addChunkFileUploadTask(file, wid)
            addThumbUploadTask(wid, file)
            startUploadTask(taskList)
        }
    }

    private fun startUploadTask(tasks: List<UploadTask>) {
        tasks.forEach {
            Logger.debugOnly("offset=${it.index}，length=${it.block.size}，end=${it.end}，mime=${it.mime}")
        }
        if (tasks.isNotEmpty()) {
            mBinding.seekBar.max = 100
            mViewModel.progressLiveData.observe(this) {
                // Upload progress fills the part after the 30% used by transcoding: 0 maps to 30,
                // 50 to 65 and 100 to 100.
                val p = (30 + (it * 0.7)).toInt()
                mBinding.seekBar.progress = p
                mBinding.progressText.text = "$p%"
            }
            mViewModel.uploadShortsVideo(tasks)
            // The closure keeps this tasks list, which completeObserver uses to find positions of
            // failed tasks.
            completeObserver = Observer(completeObserver(tasks))
            mViewModel.completeLiveData.observe(this, completeObserver!!)
        }
    }

    /**
     * A true value means every task has finished; false means uploading is under way and only
     * shows the progress layout.
     */
    private fun completeObserver(tasks: List<UploadTask>):((Boolean) -> Unit) = {
        if (it) {
            //所有任务上传完成
            val uploadResultMap = mViewModel.uploadResults
            if (uploadResultMap.containsValue(false)) {
                //有一个或多个任务上传失败
                var failedIndex = tasks.size
                uploadResultMap.entries.forEach { entry ->
                    val task: UploadTask = entry.key
                    val result: Boolean = entry.value
                    if (!result) {
                        val index = tasks.indexOf(task)
                        failedIndex = minOf(failedIndex, index)
                        Logger.debugOnly("task index = $index upload fail")
                    }
                }
                // Every task before the first failed task in the list is flagged
                // isUploaded. If indexOf returns -1, the range is empty and nothing is flagged.
                for (i in failedIndex - 1 downTo 0) {
                    tasks[i].isUploaded = true
                }
                Toast.makeText(this, resources.getString(R.string.shorts_upload_err), Toast.LENGTH_SHORT).show()
                mBinding.uploadButton.isEnabled = true
                mBinding.seekLayout.visibility = View.GONE
                // This label switches the next upload click into the resume branch of onClick.
                mBinding.uploadButton.text = resources.getString(R.string.shorts_publish_continue)
            } else {
                Logger.debugOnly("all task success!")
                mBinding.seekLayout.visibility = View.GONE
                //跳转至短视频主页
                startActivity(Intent(this, ShortsNavActivity::class.java).putExtra("menuId", R.id.menu_shorts_my))
            }
        } else {
            //展示进度条
            mBinding.seekLayout.visibility = View.VISIBLE
        }
    }

    private fun transcodeAndUpload(wid: Long) {
        if (localMedia != null) {

            //判断是否是uri
            val filePathSource = if (UriUtils.isContentUri(localMedia!!.path)) {
                FilePathUtils.getPath(this, Uri.parse(localMedia!!.path))
            } else {
                localMedia!!.path
            }
            Logger.debugOnly("filePathSource=$filePathSource")
            mBinding.seekBar.max = 100
            mBinding.seekLayout.visibility = View.VISIBLE
            mBinding.seekBar.progress = 0
            mBinding.progressText.text = "0%"

            // transcodeBitrate is -1 unless onClick capped the bitrate to the server limit.
            transcode.transcodeSoftware(filePathSource, filePathTranscode, transcodeBitrate, object : TranscodeListener {
                override fun onFail() {
                    // The listener is called off the main thread here, so each view update is
                    // posted with runOnUiThread.
                    runOnUiThread {
                        Toast.makeText(
                            this@ShortsUploadActivity,
                            resources.getString(R.string.shorts_upload_err),
                            Toast.LENGTH_SHORT,
                        ).show()
                        mBinding.uploadButton.isEnabled = true
                        mBinding.seekLayout.visibility = View.GONE
                    }
                }

                override fun onProgress(percent: Double) {
                    runOnUiThread {
                        // Transcoding fills only the first 30% of the bar: 50 percent done shows
                        // 15%.
                        val p = (percent * 0.3).toInt()
                        mBinding.seekBar.progress = p
                        mBinding.progressText.text = "$p%"
                    }
                }

                override fun onSuccess() {
                    runOnUiThread {
                        // 进度显示30%，剩下的进度为上传进度
                        mBinding.seekBar.progress = 30
                        mBinding.progressText.text = "30%"
                        // Queues and sends the tasks for the record id received from
                        // createResultLiveData.
                        upload(wid)
                    }
                }

            })
        }
    }
}
