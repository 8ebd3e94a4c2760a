/*
 * Loads the device's videos, audio and images through MediaLoader off the main thread and
 * publishes each list through its own LiveData. Each load method wraps a single query in a flow,
 * prints and drops any exception, and posts the result. A failed load posts nothing, so observers
 * keep the previous list. The three loads share no state and can run in any order.
 */
package cn.drarito.mobile.tv.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import cn.drarito.mobile.tv.model.PhotoModel
import cn.drarito.mobile.tv.utils.MediaLoader
import cn.drarito.mobile.tv.viewmodel.base.BaseModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class PushViewModel : BaseModel() {
    /**
     * Mutable backing holder, exposed read-only through videos.
     */
    private val _videos = MutableLiveData<ArrayList<PhotoModel>>()
    private val _pictures = MutableLiveData<ArrayList<PhotoModel>>()
    private val _musics = MutableLiveData<ArrayList<PhotoModel>>()
    val videos: LiveData<ArrayList<PhotoModel>> get() = _videos

    fun getAllVideos(context: Context) {
        // The coroutine is cancelled when the ViewModel is cleared. Repeated calls run in
        // parallel, and whichever finishes last sets the value.
        viewModelScope.launch(Dispatchers.IO) {
            flow {
                emit(MediaLoader.queryVideos(context))
            }.flowOn(Dispatchers.IO).catch { it.printStackTrace() }.collect {
                // postValue is needed because collection runs on an IO thread, where setValue
                // would throw.
                _videos.postValue(it)
            }
        }
    }

    val musics: LiveData<ArrayList<PhotoModel>> get() = _musics
    val pictures: LiveData<ArrayList<PhotoModel>> get() = _pictures

    fun getMusics(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            flow {
                emit(MediaLoader.queryAudio(context))
            }.flowOn(Dispatchers.IO).catch { it.printStackTrace() }
                .collect {
                    _musics.postValue(it)
                }
        }
    }

    fun getPictures(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            flow {
                emit(MediaLoader.queryImages(context))
            }.flowOn(Dispatchers.IO).catch { it.printStackTrace() }
                .collect {
                    _pictures.postValue(it)
                }
        }
    }
}
