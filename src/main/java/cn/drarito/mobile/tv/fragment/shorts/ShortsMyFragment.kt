/*
 * Shows the shorts "my" page in a WebView and connects it to the native app in both directions.
 * The page URL is built from fragment arguments, stored preferences and session values. The page
 * can call in through a ShortsJsInterface registered as shorts_client and the overridden w2c
 * handlers, and the fragment calls the page through evaluateJavascript. An image upload runs from
 * onShowFileChooser to a picker dialog, then to the gallery or to the camera after a permission
 * check, then to a square UCrop. The cropped Uri goes back through the stored ValueCallback. A
 * main-frame load error swaps the WebView for a retry layout, and the back key first asks the page
 * to go back itself.
 */
package cn.drarito.mobile.tv.fragment.shorts

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import cn.drarito.framework.base.util.Logger
import cn.drarito.framework.vedio.api.v3.ItvContext
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.activity.shorts.ShortsMyActivity
import cn.drarito.mobile.tv.activity.shorts.ShortsNavActivity
import cn.drarito.mobile.tv.base.BaseJSDataBindingFragment
import cn.drarito.mobile.tv.databinding.FragmentShortsMyBinding
import cn.drarito.mobile.tv.manager.LoginManager
import cn.drarito.mobile.tv.net.ConnectType
import cn.drarito.mobile.tv.net.NetConnectManager
import cn.drarito.mobile.tv.shorts.utils.ShortsCodeUtils
import cn.drarito.mobile.tv.shorts.web.ShortsJsInterface
import cn.drarito.mobile.tv.utils.AppPreferences
import cn.drarito.mobile.tv.utils.LocaleUtil
import cn.drarito.mobile.tv.utils.WebUtil
import cn.drarito.mobile.tv.viewmodel.base.BaseModel
import cn.drarito.mobile.tv.web.helper.WOpenUrl
import cn.drarito.video.shorts.ShortsApi
import cn.drarito.video.shorts.cdn.model.Cdn
import cn.drarito.video.shorts.model.Item

import config.AppConfig

import com.google.gson.Gson
import com.yalantis.ucrop.UCrop

import cn.drarito.mobile.tv.utils.SizeUtil

import org.json.JSONObject

import ui.picker.PicDialog

import java.io.File
import java.util.ArrayList
import java.util.UUID

import kotlin.random.Random

class ShortsMyFragment :
    BaseJSDataBindingFragment<FragmentShortsMyBinding, BaseModel>() {

    /**
     * Held so onDestroy can unregister the same instance that registerShortsLoginCallback
     * registered; it stays null until initData runs.
     */
    private var shortsLoginSuccessBroadcastReceiver: ShortsLoginSuccessBroadcastReceiver? = null
    /**
     * Set on a main-frame error and cleared only when the retry button is tapped. While it is
     * true, onPageFinished leaves the error layout showing, because WebView also reports a
     * finished page after a failed load.
     */
    private var hasNetError = false
    /**
     * Read from the "uid" argument in loadUrl (0 when absent) and replaced by LoginManager.uid
     * when the login broadcast arrives.
     */
    private var uid = 0L
    private var authorId = 0L
    /**
     * Keeps its earlier value when no "shorts_last_cdn" preference exists, so a later loadUrl can
     * reuse a CDN name parsed before.
     */
    private var lastCdn: String? = null
    /**
     * Set after a camera or gallery result returns. While it is true, initData skips loadUrl, so
     * the current page is kept instead of a fresh URL being loaded.
     */
    private var notLoadUrl: Boolean = false

    /**
     * The pending result for the page's file input. Every path has to end with onReceiveValue,
     * with null on cancel or denial. WebView will not open another chooser until the previous
     * callback has been answered.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Where the camera writes the photo. toCamera sets it before launching, and cameraLauncher
     * reads it to start the crop.
     */
    private var fileUri: Uri? = null
    private var mSelectPhotoDialog: PicDialog? = null

    private fun configWebView() {
        // The interface must be added before loadUrl runs so that the page's scripts can see
        // shorts_client; initData keeps that order.
        mBinding.shortsMyWebview.addJavascriptInterface(ShortsJsInterface(this@ShortsMyFragment), "shorts_client")
        mBinding.shortsMyWebview.let {
            // Consuming long clicks stops the WebView from starting text selection or showing its
            // context menu.
            it.setOnLongClickListener { true }
            it.webViewClient = object : WebViewClient() {
                // Both the animation and the refresh button are created once per client and shared
                // by every later error and retry.
                val rotateAnimation =
                    AnimationUtils.loadAnimation(activity, R.anim.net_error_rotate)
                val loadingIndicator =
                    mBinding.errorLayout.findViewById<ImageView>(R.id.error_layout_refresh_btn)!!

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Logger.debugOnly("nt-iptv", "ShortsMyFragment url=$url")
                    if (!hasNetError) {
                        view?.visibility = View.VISIBLE
                        mBinding.errorLayout.visibility = View.GONE
                    }
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    // Failed sub-resources such as images or scripts are ignored; only a failed
                    // page load replaces the WebView with the error layout.
                    if (request?.isForMainFrame == true) {
                        // Stops a spin left over from an earlier retry before the error layout is
                        // shown again.
                        if (null != loadingIndicator.animation) {
                            loadingIndicator.clearAnimation()
                        }
                        hasNetError = true
                        view?.visibility = View.GONE
                        mBinding.errorLayout.visibility = View.VISIBLE
                        // A retry clears the flag, spins the button and reloads after 1000 ms. If
                        // the reload succeeds, onPageFinished then shows the WebView and hides the
                        // error layout.
                        loadingIndicator.setOnClickListener {
                            hasNetError = false
                            loadingIndicator.startAnimation(rotateAnimation)
                            view?.postDelayed({
                                view.reload()
                            }, 1000L)
                        }
                    }
                }
            }
            it.webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // Returning true tells WebView that the app will deliver the result later,
                    // through mFilePathCallback.
                    mFilePathCallback = filePathCallback
                    showDialogOptions()
                    return true
                }

                override fun onJsAlert(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    return super.onJsAlert(view, url, message, result)
                }

                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                }

                override fun onReceivedTitle(view: WebView?, title: String?) {
                    super.onReceivedTitle(view, title)
                }
            }
            WebUtil.defaultSettings(requireContext(),it)
        }
    }

    /**
     * On success the photo at fileUri is passed to the crop step. Otherwise the page's file input
     * receives null.
     */
    private val cameraLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
            if (result?.resultCode == Activity.RESULT_OK) {
                cutImageByUCrop(fileUri)
            } else {
                mFilePathCallback?.onReceiveValue(null)
            }
            notLoadUrl = true
        }

    /**
     * Back is first handed to the page's goBack(). Its result arrives as a JSON string, and only
     * the text "true" (in any case) counts as true. For example, a page answer of true gives
     * "true", so the activity handles back; "false" or "null" both give false, so the press stays
     * inside the page.
     */
    val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            webGoBack { result ->
                if (result) {
                    // The callback is removed and disabled before activity.onBackPressed, so the
                    // dispatcher passes the press to the next handler instead of routing it back
                    // here.
                    remove()
                    if (isEnabled) {
                        isEnabled = false
                    }
                    activity?.onBackPressed()
                    isEnabled = true
                }
            }
        }
    }

    /**
     * Inserts an empty MediaStore image row, which gives a content Uri the camera app can write
     * into. External storage is used when it is mounted and internal storage otherwise. The result
     * is null if there is no activity or the insert fails.
     */
    private fun createPhotoUri(): Uri? {
        return if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            activity?.contentResolver?.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues()
            )
        } else {
            activity?.contentResolver?.insert(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                ContentValues()
            )
        }
    }

    /**
     * A successful crop is delivered as a one-element array holding UCrop's output Uri. On cancel
     * the page receives null and the callback is cleared.
     */
    private val uCropLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val output = UCrop.getOutput(result.data!!)
                val uris = arrayOf(output!!)
                mFilePathCallback?.onReceiveValue(uris)
            } else {
                mFilePathCallback?.let {
                    it.onReceiveValue(null)
                    mFilePathCallback = null
                }
            }
        }

    /**
     * Crops to a 1:1 ratio with a result of at most 120×120 pixels, saved as a JPEG at quality 100
     * in the Avatar folder. When cutUri is null nothing is launched.
     */
    private fun cutImageByUCrop(cutUri: Uri?) {
        val uCropOptions = UCrop.Options()
        uCropOptions.p(true)
        uCropOptions.setCompressionFormat(Bitmap.CompressFormat.JPEG)
        uCropOptions.setToolbarTitle(resources.getString(R.string.shorts_edit_pic))
        uCropOptions.setCompressionQuality(100)
        // A random UUID name gives each crop its own file, so one result never overwrites another.
        val destinationUri: Uri = getAvatarFile("${UUID.randomUUID()}.jpeg").toUri()
        cutUri?.let {
            UCrop.of(it, destinationUri)
                .withAspectRatio(1f, 1f)
                .withMaxResultSize(120, 120)
                .withOptions(uCropOptions)
                .getIntent(requireContext())
                .let { intent ->
                    uCropLauncher.launch(intent)
                }
        }
    }

    private val galleryLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // For ACTION_PICK, the Intent's data is the Uri of the chosen image, and it
                // becomes the crop source.
                val data = result.data
                // 处理 Intent Data
                cutImageByUCrop(data?.data)
            } else {
                mFilePathCallback?.onReceiveValue(null)
            }
            notLoadUrl = true
        }

    /**
     * 权限请求请求回调
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { result ->
            if (result) {
                // Permission granted: go straight to the camera, with the pending file callback
                // kept for the camera result.
                Logger.d("ShortsMyFragment", "Camera permission success,to Camera")
                toCamera()
            } else {
                Logger.d("ShortsMyFragment", "Camera permission failed")
                // Permission denied: the page's file input is answered with null and cleared, so
                // the page can ask again.
                Toast.makeText(context, "Permissions Denied", Toast.LENGTH_SHORT).show()
                mFilePathCallback?.onReceiveValue(null)
                mFilePathCallback = null
            }
        }

    /**
     * From API 29 on, toCamera gets its Uri from a MediaStore insert; below that, it uses a
     * FileProvider Uri for a file in DCIM.
     */
    private val isAndroidQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    private fun generateUrl(uid: Long, authorId: Long, _code: String, lastCdn: String?): String {
        val tid = AppPreferences.getInstance(activity).getString("shorts_user_tid", null)
        val loginUrl = ItvContext.getParam("cn.drarito.api.config.domain.MOBILE_LOGIN_URL")
        val url = if (null == ShortsApi.loginResult?.domain?.my_www) {
            "file:///android_asset/shorts/index.html?random=${Random(System.currentTimeMillis()).nextLong()}#/"
        } else {
            "${ShortsApi.loginResult?.domain?.user}user/index.html?random=${
                Random(
                    System.currentTimeMillis(),
                ).nextLong()
            }#/"
        }
        return "$url?uid=$uid&author_id=$authorId&_code=$_code&url=${ShortsApi.loginResult?.domain?.user}&language=${
            LocaleUtil.getSystemLanguage()
        }&cdn=${lastCdn}&tid=${tid}&iptv=${
            ItvContext.getToken()
        }&pt=${AppConfig.getClientType()}&dt=${AppConfig.getDeviceId()}&loginurl=${loginUrl}&phone=${ItvContext.getParam("cn.drarito.api.config.auth.MOBILE_PHONE")}"
    }

    /**
     * 获取头像Path
     */
    private fun getAvatarFile(filename: String): File {
        // The app-specific pictures folder. The Avatar subfolder is created on first use, and
        // mkdir creates only that last level.
        val pictures: String? =
            requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.absolutePath
        //创建Avatar文件夹，存放剪切的图片
        val fileDir = File(pictures, "Avatar")
        if (!fileDir.exists()) {
            fileDir.mkdir()
        }
        return File(fileDir, filename)
    }

    /**
     * Adds a ShortsLoginFragment over the R.id.shorts_my_fragment container and puts it on the
     * back stack, so back removes it. An empty or missing user id is sent as "ANONYMOUS". Because
     * of commitAllowingStateLoss, the call does not throw after the state is saved, but the
     * transaction can be lost.
     */
    private fun gotoLoginPage(loginUrl: String) {
        ShortsLoginFragment().apply {
            arguments = Bundle().apply {
                putString("loginUrl", loginUrl)
                val userId = ItvContext.getParam("cn.drarito.api.config.auth.USER_ID")
                putString(
                    "userId",
                    if (userId.isNullOrEmpty()) "ANONYMOUS" else userId
                )
                putBoolean("needSendLoginSuccessBroadcast", true)
            }
        }.let {
            activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.shorts_my_fragment, it)
                ?.addToBackStack(ShortsLoginFragment::class.java.simpleName)
                ?.commitAllowingStateLoss()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadUrl() {
        // Does nothing when the fragment has no arguments; missing uid or authorId keys read as 0.
        arguments?.let {
            uid = it.getLong("uid")
            authorId = it.getLong("authorId")
            Logger.debugOnly("nt-iptv", "ShortsMyFragment uid=$uid,authorId=$authorId")
            val binding = mBinding
            val _code = ShortsCodeUtils.getSingleListCode(uid, authorId)
            val lastCdnJson =
                AppPreferences.getInstance(context).getString("shorts_last_cdn", null)
            // The stored value is a Gson JSON form of Cdn, and only its name goes into the URL.
            if (lastCdnJson != null) {
                val gson = Gson()
                val cdn = gson.fromJson(lastCdnJson, Cdn::class.java)
                lastCdn = cdn.name
            }
            val url = generateUrl(uid, authorId, _code, lastCdn)
            // the query carries the session token, so only the page address is logged
            Logger.d("nt-iptv", "ShortsMyFragment url=${url.substringBefore('?')}")
            binding.shortsMyWebview.settings?.setJavaScriptEnabled(true)
            binding.shortsMyWebview.loadUrl(url)
        }
    }

    /**
     * Listens on the local broadcast action "shorts_login_success_to_player"; the receiver then
     * forwards the new login to the page.
     */
    private fun registerShortsLoginCallback() {
        Logger.debugOnly("nt-iptv", "ShortsMyFragment registerShortsLoginCallback")
        shortsLoginSuccessBroadcastReceiver = ShortsLoginSuccessBroadcastReceiver()
        val filter = IntentFilter("shorts_login_success_to_player")
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(shortsLoginSuccessBroadcastReceiver!!, filter)
    }

    /**
     * Shows the picker dialog at the top centre of the screen. Cancelling it answers the page's
     * file input with null.
     */
    private fun showDialogOptions() {
        context?.let {
            //初始化Dialog
            mSelectPhotoDialog = PicDialog(it)
            val windowManager = it.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val layoutParams = mSelectPhotoDialog?.window?.attributes
            //对话框显示在顶部居中
            mSelectPhotoDialog?.window?.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
            //纵向偏移为0
            layoutParams?.y = (display.height - SizeUtil.getStatusBarHeight(it)) * 0
            //设置属性给Dialog窗口
            mSelectPhotoDialog?.window?.attributes = layoutParams
            //设置取消监听
            mSelectPhotoDialog?.setOnCancelListener {
                mFilePathCallback?.let {
                    it.onReceiveValue(null)
                    mFilePathCallback = null
                }
            }
            //相册点击
            mSelectPhotoDialog?.setAlbumOnCLickListener { v ->
                Logger.d("ShortsMyFragment", "open gallery")
                val intent =
                    Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                // Any result of this pick, including a back-out, comes back through
                // galleryLauncher, which answers or crops.
                galleryLauncher.launch(intent)
                // dismiss() does not fire the cancel listener, so the pending file callback
                // survives until the launched activity returns.
                mSelectPhotoDialog?.dismiss()
            }
            //拍照点击
            mSelectPhotoDialog?.setCameraOnClickListener { v ->
                Logger.d("ShortsMyFragment", "Camera take click")
                mSelectPhotoDialog?.dismiss()
                // The camera opens only from the permission result; a denial is answered there.
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
            //可以取消
            mSelectPhotoDialog?.setCancelable(true)
            //显示
            mSelectPhotoDialog?.show()
        }
    }

    /**
     * Prepares an output Uri and starts the camera, whose result goes to cameraLauncher and then
     * to the crop.
     */
    private fun toCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (isAndroidQ) {
            fileUri = createPhotoUri()
        } else {
            val fileUUID = UUID.randomUUID()
            val file =
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "$fileUUID.jpeg")
            context?.let { context ->
                fileUri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file
                )
            }
        }
        // Grants the camera app write access to fileUri so it can store the full-size photo there.
        intent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        cameraLauncher.launch(intent)
    }

    /**
     * Calls the page's itv_app_handler. The action is quoted, and content is inserted as raw
     * script, so it must be a valid JS expression such as JSON object text. Example: action
     * user_signin with {"uid":5} runs itv_app_handler("user_signin",{"uid":5}). The thread is
     * logged because WebView calls belong on the UI thread.
     */
    fun c2webAndCallBack(
        action: String,
        content: String,
        resultCallback: ValueCallback<String>
    ) {
        // content may carry credentials, so it is not logged
        Logger.d("nt-iptv", "c2webAndCallBack action=\"$action\",thread=${Thread.currentThread()}")
        mBinding.shortsMyWebview.evaluateJavascript(
            "javascript:itv_app_handler(\"$action\",$content)",
            resultCallback
        )
    }

    @SuppressLint("JavascriptInterface")
    override fun initData() {
        // Clients and the JS interface are configured before any URL loads; after that come the
        // back callback and the login receiver.
        configWebView()
        if (!notLoadUrl) {
            loadUrl()
        }
        activity?.onBackPressedDispatcher?.addCallback(onBackPressedCallback)
        registerShortsLoginCallback()
    }

    override fun initDataBinding(): FragmentShortsMyBinding {
        return FragmentShortsMyBinding.inflate(layoutInflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroys the WebView first, then drops the back callback and unregisters the receiver so
        // neither reaches this fragment after it is gone.
        mBinding.shortsMyWebview.destroy()
        onBackPressedCallback.remove()
        shortsLoginSuccessBroadcastReceiver?.let {
            Logger.debugOnly("nt-iptv","ShortsMyFragment unregisterShortsLoginCallback")
            LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(it)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Logger.debugOnly("ShortsMyFragment onHiddenChanged=$hidden")
        // When the fragment is shown again with a network connection and the error layout up, it
        // hides the error and reloads the page.
        if (!hidden) {
            if (context != null && NetConnectManager.getConnectType() != ConnectType.None) {
                if (mBinding.errorLayout.visibility == View.VISIBLE) {
                    mBinding.errorLayout.visibility = View.GONE
                    mBinding.shortsMyWebview.reload()
                }
            }
        }
    }

    override fun w2cOpenUrl(wOpenUrl: WOpenUrl) {
        // A URL the page asks to open is always shown in the native login fragment.
        gotoLoginPage(wOpenUrl.url)
    }

    override fun w2cPlayShort(
        item: Item,
        type: String?,
        position: Int?,
        itemList: ArrayList<Item>?,
        itemIndex: Int?,
        itemEol: Int?,
    ) {
        // Playback is passed to the host activity when it is a ShortsNavActivity or a
        // ShortsMyActivity; any other host ignores the request.
        context?.let {
            when(it){
                is ShortsNavActivity ->{
                    it.gotoShortPlayerActivity(item, type, position, itemList, itemIndex, itemEol)
                }
                is ShortsMyActivity -> {
                    it.gotoShortPlayerActivity(item, type, position, itemList, itemIndex, itemEol)
                }
            }
        }
    }

    fun updateContent() {
        // Rebuilds the URL with a new random value and reloads, so the page is fetched again with
        // the current session values.
        loadUrl()
    }

    fun webGoBack(callback: (Boolean) -> Unit) {
        // The page's goBack() return value is passed on as a Boolean; see onBackPressedCallback
        // for how strings map.
        mBinding.shortsMyWebview.evaluateJavascript("goBack();") { result ->
            Logger.d("nt-iptv", "webGoBack = $result")
            callback(result.toBoolean())
        }
    }

    fun onUploadComplete() {
        // Same full reload as updateContent, used once an upload finishes.
        loadUrl()
    }

    /**
     * After a login, takes the new uid from LoginManager and recomputes the code with the current
     * authorId. It then sends account and session values to the page as a user_signin event
     * without reloading it.
     */
    inner class ShortsLoginSuccessBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: android.content.Context?, intent: android.content.Intent?) {
            val loginManager = LoginManager
            Logger.debugOnly("nt-iptv", "w2cOpenUrl login success then send user_signin to web,change uid=${loginManager.uid}")
            uid = loginManager.uid
            val tid = AppPreferences.getInstance(activity).getString("shorts_user_tid", null)
            val _code = ShortsCodeUtils.getSingleListCode(uid, authorId)
            //处理用户登录成功后, 凑Js的事件
            val loginData = JSONObject()
            loginData.put("username", ItvContext.getParam("cn.drarito.api.config.auth.USER_ID"))
            loginData.put("password", ItvContext.getParam("cn.drarito.api.config.auth.USER_PWD"))
            loginData.put("mobilephone", ItvContext.getParam("cn.drarito.api.config.auth.MOBILE_PHONE"))
            loginData.put("uid", uid)
            loginData.put("tid", tid)
            loginData.put("iptv", ItvContext.getToken())
            loginData.put("code", _code)
            // The page's reply is ignored; only the call into the page matters here.
            this@ShortsMyFragment.c2webAndCallBack(
                "user_signin",
                loginData.toString()
            ) { /*正确不用管*/ }
        }
    }
}
