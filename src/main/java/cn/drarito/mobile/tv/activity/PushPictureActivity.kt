/*
 * Shows local pictures in a three-column grid, and a tap serves the chosen image through the
 * playback proxy under this device's IP and pushes it to the connected box without leaving this
 * screen. A loading spinner runs while the list loads and during each push, and every exit path of
 * the tap handler hides it again. Destroying the activity sends a stop to the box through the
 * shared PushFragment.SMART.
 */
package cn.drarito.mobile.tv.activity

import android.view.View
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager

import app.playback.AbiType

import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.adapter.PushPictureAdapter
import cn.drarito.mobile.tv.base.BaseDataBindingActivity
import cn.drarito.mobile.tv.databinding.LayoutPushPictureBinding
import cn.drarito.mobile.tv.fragment.PushFragment
import cn.drarito.mobile.tv.utils.MediaLoader
import cn.drarito.mobile.tv.utils.SmartManager
import cn.drarito.mobile.tv.utils.StoragePaths
import cn.drarito.mobile.tv.viewmodel.PushViewModel

import com.jaldelio.playProxy.ProxyManager

class PushPictureActivity : BaseDataBindingActivity<LayoutPushPictureBinding, PushViewModel>() {
    override fun initDataBinding(): LayoutPushPictureBinding {
        return LayoutPushPictureBinding.inflate(layoutInflater)
    }

    override fun initData() {
        val photoAdapter = PushPictureAdapter(R.layout.layout_push_gridview_item)
        // The spinner starts before the request so it covers the load; the first emission of
        // pictures stops and hides it.
        mBinding.loadingSpinner.startSpinning()
        mViewModel.pictures.observe(this, Observer {
            mBinding.loadingSpinner.stopSpinning()
            mBinding.loadingSpinner.visibility = View.GONE
            photoAdapter.setNewData(it)
        })
        mViewModel.getPictures(this)
        mBinding.photoGrid.layoutManager = GridLayoutManager(this, 3)
        mBinding.photoGrid.adapter = photoAdapter
        photoAdapter.setOnItemClickListener { _, view, position ->
            mBinding.loadingSpinner.visibility = View.VISIBLE
            mBinding.loadingSpinner.startSpinning()
            // The item is marked selected before the connection check, so a tap marks it even when
            // nothing gets pushed.
            photoAdapter.setSelectView(position, view)
            if (!SmartManager.getInstance().isConnected) {
                MediaLoader.ensureBoxConnected(this);
                mBinding.loadingSpinner.stopSpinning()
                mBinding.loadingSpinner.visibility = View.GONE
                return@setOnItemClickListener
            }
            val imgData = photoAdapter.getItem(position)
            // A null path hides the spinner again and ends the tap without pushing.
            val imgPath = imgData.path ?: run {
                mBinding.loadingSpinner.stopSpinning()
                mBinding.loadingSpinner.visibility = View.GONE
                return@setOnItemClickListener
            }
            val imageFilePath = "file://$imgPath"
            try {
                ProxyManager.getInstance().initLibraries(this@PushPictureActivity, AbiType.automatic ,true)
                // The MIME type is image/ plus the text after the last dot, so p.jpg gives
                // image/jpg; with no dot, the whole path is appended.
                val mixUrl = ProxyManager.getInstance().buildFixedUrl(
                    imageFilePath, StoragePaths.getLocalIpAddress(), "image/" + imgPath.substring(imgPath.lastIndexOf(".") + 1)
                )
                Logger.d("itvapp", mixUrl)
                PushFragment.SMART.pushPicture(mixUrl)
                // On success the spinner stays visible for 200 ms after pushPicture returns, and
                // the hide is posted through the view so it runs on the main thread.
                mBinding.loadingSpinner.postDelayed({
                    mBinding.loadingSpinner.stopSpinning()
                    mBinding.loadingSpinner.visibility = View.GONE
                }, 200L)

            } catch (ex: Exception) {
                // On any failure the spinner is hidden at once and a Push failed toast is shown;
                // the item stays selected.
                ex.printStackTrace()
                mBinding.loadingSpinner.stopSpinning()
                mBinding.loadingSpinner.visibility = View.GONE
                Toast.makeText(this@PushPictureActivity, "Push failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun onBackClick(view: View?) {
        finish()
    }

    override fun onDestroy() {
        // The stop is sent before super.onDestroy on every destroy, including after onBackClick,
        // even if no picture was pushed.
        PushFragment.SMART.pushStop()
        super.onDestroy()
    }

}
