/*
 * Shows a preview of one picked video passed in the fragment arguments and lets the user either
 * play it or go on to upload. On creation it grabs a frame one second into the video off the main
 * thread, writes it as a JPEG in the cache, keeps that file's path and shows the frame as a
 * placeholder. Tapping play swaps the placeholder for a looping video view. Tapping done checks
 * the duration against a server setting and, once the frame path exists, opens the upload screen
 * with the media, uid and path.
 */
package cn.drarito.mobile.tv.fragment.shorts

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.activity.shorts.ShortsCreateVideoActivity
import cn.drarito.mobile.tv.activity.shorts.ShortsUploadActivity
import cn.drarito.mobile.tv.base.BaseDataBindingFragment
import cn.drarito.mobile.tv.databinding.FragmentShortsPreviewBinding
import cn.drarito.mobile.tv.viewmodel.base.BaseModel
import cn.drarito.video.shorts.ShortsApi

import com.luck.picture.lib.entity.LocalMedia

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

import hashing.CodeHasher

import uriutils.UriUtils

class ShortsPreviewFragment : BaseDataBindingFragment<FragmentShortsPreviewBinding, BaseModel>(), View.OnClickListener {
    private var localMedia: LocalMedia? = null
    private var awaitPath: String? = null
    var uid:Long? = null

    /**
     * Remote URLs are parsed as they are, while local paths go through the app's FileProvider
     * authority (package name plus ".fileprovider") so the retriever reads a content URI. Any
     * failure, such as a missing file or an unreadable source, yields null, and the retriever is
     * released whenever one was created.
     */
    private suspend fun getFirstFrame(url:String, timeUs:Long):Bitmap? {
        var retriever:MediaMetadataRetriever?=null
        try {
            return withContext(Dispatchers.IO) {
                retriever = MediaMetadataRetriever()
                val uri:Uri = if (UriUtils.isUrl(url)) {
                    Uri.parse(url)
                } else {
                    FileProvider.getUriForFile(requireContext(),
                        requireActivity().packageName+".fileprovider",File(url))
                }
                retriever?.setDataSource(requireContext(),uri)
                // getFrameAtTime takes microseconds and by default returns a sync frame near that
                // time, not necessarily one exactly at it.
                retriever?.getFrameAtTime(timeUs)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            if (retriever != null) {
                retriever?.release()
            }
        }

    }

    /**
     * The file name is the hash of the path, a separator and the file name, so the same source
     * always maps to the same cache file. The absolute path is returned whether the file was
     * written now or earlier.
     */
    fun saveFileToLocal(context: Context, videoFrame: Bitmap?, path: String, fileName: String): String {
        val file = File(context.cacheDir.absolutePath + "/shorts_preview/" + CodeHasher.hash(path + File.separator + fileName) + ".jpg")
        // An existing non-empty file is reused as is, so a frame is written only once per source.
        if (!file.exists() || file.length() == 0L) {
            file.parentFile?.mkdirs()
            file.createNewFile()
            val fileOutputStream = FileOutputStream(file)
            // With a null frame nothing is compressed, which leaves an empty file that the length
            // check above will overwrite on a later call.
            videoFrame?.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream) //第二个参数可选值为0-100
            fileOutputStream.close()
            Logger.debugOnly("saveFile success=" + file.absolutePath)
        } else {
            Logger.debugOnly("file exists,path =" + file.absolutePath)

        }
        return file.absolutePath
    }
    
    override fun initData() {
        // A missing uid argument gives 0, not null. uid is null only when the fragment has no
        // arguments at all.
        uid = arguments?.getLong("uid",0)

        mBinding.playImg.visibility = View.VISIBLE
        mBinding.playImg.setOnClickListener(this)
        mBinding.doneBtn.setOnClickListener(this)
        localMedia = arguments?.getParcelable("currentLocalMedia")

        // The capture runs in the fragment's lifecycle scope, so it is cancelled if the fragment
        // is destroyed first.
        lifecycleScope.launchWhenCreated {
            localMedia?.let { item ->
                val firstBitmap = getFirstFrame(item.path, 1_000_000)
                val path = async(Dispatchers.IO) {
                    saveFileToLocal(requireActivity(), firstBitmap, item.path, item.fileName)
                }.await()
                // This stays null until the frame is saved, so an early tap on done is ignored.
                awaitPath = path

                mBinding.previewImg.setImageDrawable(
                    BitmapDrawable(
                        resources,
                        firstBitmap
                    )
                )
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The title is cleared only when the host is ShortsCreateVideoActivity. Other hosts are
        // left unchanged.
        if (context is ShortsCreateVideoActivity) {
            context.changeTitle("")
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.shorts_preview_play_img -> {
                mBinding.playImg.visibility = View.GONE
                mBinding.previewImg.setImageDrawable(null)
                mBinding.previewImg.visibility = View.GONE
                localMedia?.run {
                    // The view is sized from the media's stored width and height. Playback starts
                    // only once the player reports it is prepared, and then it loops.
                    mBinding.videoView.setVideoSize(this.width, this.height)
                    mBinding.videoView.setVideoPath(this.path)
                    mBinding.videoView.setOnPreparedListener {
                        it.isLooping = true
                        it.start()
                    }
                }
            }
            R.id.shorts_preview_done_btn -> {
                //durationLimit
                val durationLimtV = ShortsApi.loginResult?.settings?.find { it.Key == "maxAllowedDuration" }
                if(durationLimtV != null){
                    val maxDuration = (durationLimtV.Value.toInt())*1000
                    if(localMedia?.duration!! > maxDuration){
                        Toast.makeText(context,resources.getString(R.string.shorts_duration_limit).format(durationLimtV.Value),Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                if (awaitPath == null) {
                    return
                }
                val intent = Intent(requireActivity(), ShortsUploadActivity::class.java)
                intent.putExtra("currentLocalMedia", localMedia)
                intent.putExtra("uid",uid)
                intent.putExtra("path", awaitPath)
                startActivity(intent)

            }
        }
    }

    override fun onDestroy() {
        // Stopping playback here lets the video view release its player before the fragment is
        // torn down.
        mBinding.videoView.stopPlayback()
        super.onDestroy()
    }

    override fun initDataBinding(): FragmentShortsPreviewBinding = FragmentShortsPreviewBinding.inflate(layoutInflater)
}
