/*
 * Lists local music files from the view model and handles taps on them. A tap serves the chosen
 * file through the playback proxy as a URL built with this device's IP, then pushes it to the
 * connected box. It then opens the player screen with the whole list and the tapped position. The
 * push helper and its checkStop flag are shared through PushFragment.SMART.
 */
package cn.drarito.mobile.tv.activity

import android.content.Intent
import android.view.View
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import app.playback.AbiType

import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.adapter.PushMusicAdapter
import cn.drarito.mobile.tv.base.BaseDataBindingActivity
import cn.drarito.mobile.tv.databinding.LayoutPushMusicBinding
import cn.drarito.mobile.tv.fragment.PushFragment
import cn.drarito.mobile.tv.utils.MediaLoader
import cn.drarito.mobile.tv.utils.SmartManager
import cn.drarito.mobile.tv.utils.StoragePaths
import cn.drarito.mobile.tv.viewmodel.PushViewModel

import com.jaldelio.playProxy.ProxyManager

import java.io.Serializable

class PushMusicActivity : BaseDataBindingActivity<LayoutPushMusicBinding,PushViewModel>() {
    override fun initDataBinding(): LayoutPushMusicBinding {
        return LayoutPushMusicBinding.inflate(layoutInflater)
    }

    override fun initData() {
        val musicAdapter = PushMusicAdapter(R.layout.layout_push_music_item)
        // The observer is registered before getMusics is called, so the list the load delivers
        // reaches the adapter, and each emission replaces the adapter's data.
        mViewModel.musics.observe(this, Observer {
            musicAdapter.setNewData(it)
        })
        mViewModel.getMusics(this)
        mBinding.musicList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mBinding.musicList.adapter = musicAdapter
        musicAdapter.setOnItemClickListener { _, _, position ->
            if (!SmartManager.getInstance().isConnected) {
                // Without a connected box nothing is pushed: this activity is handed to
                // MediaLoader.ensureBoxConnected and the tap ends.
                MediaLoader.ensureBoxConnected(this);
                return@setOnItemClickListener
            }
            val musicData = musicAdapter.getItem(position)
            val musicPath = musicData.path
            val musicFilePath = "file://" + musicPath

            try {
                // initLibraries runs on every tap, ahead of building the URL.
                ProxyManager.getInstance().initLibraries(this@PushMusicActivity, AbiType.automatic ,true)
                // The MIME type is audio/ plus the text after the last dot, e.g. audio/mp3 for
                // a.mp3; with no dot, lastIndexOf gives -1, so substring(0) appends the whole
                // path.
                val mixUrl = ProxyManager.getInstance().buildFixedUrl(
                    musicFilePath, StoragePaths.getLocalIpAddress(), "audio/" + musicPath.substring(musicPath.lastIndexOf(".") + 1)
                )
                PushFragment.SMART.pushMusic(mixUrl)

                // checkStop is set only once pushMusic has returned without throwing.
                PushFragment.SMART.checkStop = true
                val intent = Intent(this@PushMusicActivity, PushPlayerActivity::class.java)
                // The player gets the full list and the tapped index rather than the single item;
                // a list value that is not Serializable throws at this cast and lands in the
                // catch.
                intent.putExtra("models", mViewModel.musics.value as Serializable?)
                intent.putExtra("index", position)
                intent.putExtra("isMusic", true)
                startActivity(intent)

            } catch (ex: Exception) {
                // Any exception from the proxy, the push or starting the player ends in a short
                // Push failed toast instead of opening the player.
                ex.printStackTrace()
                Toast.makeText(this@PushMusicActivity, "Push failed", Toast.LENGTH_SHORT).show()
            }

        }
    }

    fun onBackClick(view: View?) {
        finish()
    }

}
