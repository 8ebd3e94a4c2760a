/*
 * Records a new short: setup registers a back handler and opens the camera's video capture. When
 * capture succeeds, the returned content URI is resolved to a file path through the MediaStore
 * DATA column. If that fails, the back handler runs and returns a ShortsNavActivity to the shorts
 * main screen.
 */
package cn.drarito.mobile.tv.fragment.shorts

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.util.Log

import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.result.contract.ActivityResultContracts

import cn.drarito.mobile.tv.activity.shorts.ShortsNavActivity
import cn.drarito.mobile.tv.base.BaseDataBindingFragment
import cn.drarito.mobile.tv.databinding.FragmentShortsCreateBinding
import cn.drarito.mobile.tv.viewmodel.base.BaseModel

class ShortsCreateFragment : BaseDataBindingFragment<FragmentShortsCreateBinding, BaseModel>() {
	private var selectedVideoPath: String? = null

	/**
	 * Registered as a property initializer, so registration happens during construction, before
	 * the fragment is created, as the Activity Result API requires.
	 */
	private val resultLauncher =
		registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
			if (result.resultCode == Activity.RESULT_OK) {
				val uriVideo = result.data!!.data!!
				selectedVideoPath = getPath(uriVideo)
				if (selectedVideoPath == null) {
					Log.e("ShortsCreateFragment", "selected video path = null!")
					// Calls the callback directly, giving the same result as a back press.
					onBackPress.handleOnBackPressed()
				}
			}
		}

	/**
	 * Returns null when there is no activity, the cursor is null or any exception is thrown. The
	 * finally block closes the cursor on every path.
	 */
	private fun getPath(uri: Uri): String? {
		val projection = arrayOf(MediaStore.Video.Media.DATA)
		val cursor: Cursor? = activity?.contentResolver?.query(uri, projection, null, null, null)
		if (cursor != null) {
			return try {
				val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
				cursor.moveToFirst()
				cursor.getString(column_index)
			} catch (e: Exception) {
				e.printStackTrace()
				null
			} finally {
				cursor.close()
			}
		}
		return null
	}

	override fun initDataBinding(): FragmentShortsCreateBinding =
		FragmentShortsCreateBinding.inflate(layoutInflater)

	/**
	 * Lazy, because requireActivity throws before the fragment is attached. It is first read in
	 * initData.
	 */
	private val dispatcher: OnBackPressedDispatcher by lazy {
		requireActivity().onBackPressedDispatcher
	}
	private val onBackPress = object : OnBackPressedCallback(true) {
		override fun handleOnBackPressed() {
			when (val act = activity) {
				is ShortsNavActivity -> act.backToShortsMain()
			}
		}
	}

	override fun initData() {
		// Bound to this fragment's lifecycle, so the callback is removed when the fragment is
		// destroyed.
		dispatcher.addCallback(this@ShortsCreateFragment, onBackPress)
		val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
		resultLauncher.launch(intent)
	}
}
