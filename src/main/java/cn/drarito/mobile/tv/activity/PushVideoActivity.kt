/*
 * Shows the device's videos in a three-column grid and, on a tap, pushes the chosen file to the
 * connected box through a local proxy URL, then opens PushPlayerActivity. The view model fills its
 * videos LiveData from getAllVideos, and the observer hides the spinner and loads the adapter.
 * SmartManager's connection state decides whether a tap pushes the video or starts the connect
 * flow.
 */
package cn.drarito.mobile.tv.activity

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import app.playback.AbiType
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.adapter.PushVideoAdapter
import cn.drarito.mobile.tv.base.BaseDataBindingActivity
import cn.drarito.mobile.tv.databinding.LayoutPushVideoBinding
import cn.drarito.mobile.tv.fragment.PushFragment
import cn.drarito.mobile.tv.utils.MediaLoader
import cn.drarito.mobile.tv.utils.SmartManager
import cn.drarito.mobile.tv.utils.StoragePaths
import cn.drarito.mobile.tv.viewmodel.PushViewModel
import com.jaldelio.playProxy.ProxyManager
import java.io.Serializable

class PushVideoActivity : BaseDataBindingActivity<LayoutPushVideoBinding, PushViewModel>() {
    override fun initData() {
        val adapter = PushVideoAdapter(R.layout.layout_push_gridview_video_item)
        // The spinner stays up until the first non-null list reaches the observer; a null emission
        // leaves it showing.
        mBinding.loadingSpinner.show()
        mViewModel.videos.observe(this) { datas ->
            datas?.let {
                mBinding.loadingSpinner.hide()
                mBinding.loadingSpinner.visibility = View.GONE
                adapter.setNewData(it)
            }
        }
        mBinding.videoList.layoutManager = GridLayoutManager(this, 3)
        mBinding.videoList.adapter = adapter
    
        mViewModel.getAllVideos(this)
        adapter.setOnItemClickListener { _, _, position ->
            if (!SmartManager.getInstance().isConnected) {
                MediaLoader.ensureBoxConnected(this)
            } else {
                val data = adapter.getItem(position)!!
                val dataPath = data.path
                val videoPath = "file://$dataPath"
                try {
                    ProxyManager.getInstance().initLibraries(this, AbiType.automatic, true)
                    val proxyUrl = ProxyManager.getInstance().buildFixedUrl(
                        videoPath,
                        StoragePaths.getLocalIpAddress(),
                        "video/" + dataPath.substring(dataPath.lastIndexOf(".") + 1)
                    )
                    PushFragment.SMART.pushVideo(proxyUrl)
                    PushFragment.SMART.checkStop = true
                    val intent = Intent(this, PushPlayerActivity::class.java)
                    // The player receives the whole list and the tapped position, not just the
                    // chosen item.
                    intent.putExtra("models", mViewModel.videos.value as Serializable?)
                    intent.putExtra("index", position)
                    intent.putExtra("isMusic", false)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Could not play this video on the box", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun initDataBinding(): LayoutPushVideoBinding {
        return LayoutPushVideoBinding.inflate(layoutInflater)
    }

    fun onBackClick(view: View?) {
        finish()
    }
}
