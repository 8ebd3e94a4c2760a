/*
 * Uploads a video as a list of chunk tasks and requests creation of a short video, reporting both
 * through LiveData. uploadShortsVideo walks the tasks in order on the view model scope, sending
 * each through chunkTaskUpload and recording success per task in uploadResults. Progress and
 * completion values are posted for observers. createShortsVideo sends a signed JSON body on the IO
 * dispatcher and posts the response or an error result.
 */
package cn.drarito.mobile.tv.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.shorts.model.UploadTask
import cn.drarito.mobile.tv.viewmodel.base.BaseModel
import cn.drarito.video.shorts.ShortsApi
import cn.drarito.video.shorts.model.CreateResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

import hashing.CodeHasher

import java.util.UUID

import upload.ProgressRequestBody

import json.JsonEncoder

class ShortsUploadViewModel  : BaseModel(){
    /**
     * Overall percentage 0–100, set by per-chunk listener updates and by the loop after each
     * finished task.
     */
    private val _progressLiveData = MutableLiveData<Int>()
    val progressLiveData: LiveData<Int>
        get() = _progressLiveData

    private val _createResultLiveData = MutableLiveData<CreateResult>()
    val  createResultLiveData: LiveData<CreateResult> = _createResultLiveData

    private val _completeLiveData = MutableLiveData<Boolean>()
    val  completeLiveData: MutableLiveData<Boolean> = _completeLiveData

    private val _uploadResults = HashMap<UploadTask,Boolean>()
    val  uploadResults: HashMap<UploadTask,Boolean> = _uploadResults

    /**
     * Returns a code-0 result without a network call for an already uploaded task, and null when
     * the upload throws, which the caller counts as a failure.
     */
    suspend fun chunkTaskUpload(task: UploadTask,index:Int,count:Int): CreateResult?{
        if(task.isUploaded){
            return CreateResult(0, "")
        }
        val listener = ProgressRequestBody.ProgressListener { currentUpload, totalUpload ->
            Logger.debugOnly("currentUpload=${currentUpload},totalUpload=${totalUpload}")
            // Fraction of this chunk sent: the listener's second value over the block size.
            val progress = totalUpload*1.0 / task.block.size

            CoroutineScope(Dispatchers.Main).launch {
                // Maps chunk progress into this task's share of the whole; e.g. index 1 of 4 at
                // half a chunk gives 100*(0.25+0.125)=37.
                _progressLiveData.value = (100*(index*1.0/count+(1.0/count)*progress)).toInt()
            }
        }
        val filePart = ProgressRequestBody(task.block,"application/octet-stream",listener)
        var result:CreateResult? = null
        try {
            result = ShortsApi.uploadService.uploadVideo(
                task.uid, task.wid, task.ft, task.mime, task.fs, task.md5,
                task.index, task.block.size.toLong(), task.end, filePart)
        }catch (e:Exception){
            e.printStackTrace()
        }
        Logger.debugOnly("result=${result}")
        return result
    }

    /**
     * Builds "<seconds>_<hash>", hashing the session id, JSON body, the same seconds value and a
     * fixed suffix.
     */
    private fun takeCode(sessionId: String,js: String):String{
        val nowSec = System.currentTimeMillis() / 1000
        var s = sessionId+js+ nowSec +"app.example"
        Logger.debugOnly("s=${s}")
        s = CodeHasher.hash(s)
        return "$nowSec"+"_"+s
    }
    fun createShortsVideo(bodyMap: HashMap<String, Any>){
        val jsonStr = JsonEncoder.toJson(bodyMap)
        val  requestBody = jsonStr.toRequestBody("application/json; charset=utf-8".toMediaType())
        val sessionId = UUID.randomUUID().toString()
        val code = takeCode(sessionId,jsonStr)
        Logger.debugOnly("code=${code}")
        viewModelScope.launch {
            flow {
                emit(ShortsApi.createService.create(sessionId,code,requestBody))
            }.flowOn(
                Dispatchers.IO
            ).catch { e ->
                e.printStackTrace()
                // Exceptions become a result with code 8888 and the message, so observers get a
                // value either way.
                _createResultLiveData.value = CreateResult(8888, "exception:${e.message}")
            }.collect {
                _createResultLiveData.value = it
            }
        }
    }

    fun uploadShortsVideo(tasks: List<UploadTask>){
        var index = 0
        var retryTime = 0
        viewModelScope.launch {
            while(index<tasks.size) {
                _completeLiveData.value = false
                Logger.debugOnly("start task =${index}")
                val result = chunkTaskUpload(tasks[index],index,tasks.size)
                // Success advances index and sets progress to the completed share, e.g. 2 of 4
                // gives 50; failure keeps index, so the same task is tried again.
                if(result!=null&&result.code==0){
                    _uploadResults[tasks[index]] = true
                    Logger.debugOnly("thread =${Thread.currentThread()}")
                    _progressLiveData.value = ((++index)*100)/tasks.size
                }else{
                    Logger.debugOnly("retry task =${index}")
                    _uploadResults[tasks[index]] = false
                    // retries are counted across all tasks, not per task
                    if(++retryTime > 2) {
                        _completeLiveData.value = true
                        return@launch
                    }
                }
            }
            _completeLiveData.value = true
        }

    }
}
