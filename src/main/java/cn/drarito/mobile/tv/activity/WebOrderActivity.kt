/*
 * Shows an order web page in a WebView and connects it to native code. The page calls back through
 * the JavaScript interface registered under CLIENT_INTERFACE_NAME to close the screen, return an
 * order result to the caller, or start a QR scan. When the main frame fails to load, the WebView
 * is swapped for a placeholder whose refresh button reloads the page after a one-second delay. A
 * scan first asks for camera permission, then opens the capture screen; its result is decrypted,
 * checked for age, and passed back to the page through a QRLogin JavaScript call.
 */
package cn.drarito.mobile.tv.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts

import scan.ScanCodes
import cn.drarito.framework.base.util.Logger
import cn.drarito.framework.vedio.api.v3.ItvContext
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.base.BaseDataBindingActivity
import cn.drarito.mobile.tv.databinding.ActivityWebOrderBinding
import cn.drarito.mobile.tv.shorts.enums.OrderType
import cn.drarito.mobile.tv.shorts.web.OrderJsInterface
import cn.drarito.mobile.tv.viewmodel.base.BaseModel
import cn.drarito.mobile.tv.zxing.activity.CaptureActivity

import hashing.CodeHasher
import crypto.CryptoUtil

import org.json.JSONObject

/**
 * Implements JSCallback so the OrderJsInterface built with this activity can invoke the w2c
 * methods below.
 */
class WebOrderActivity : BaseDataBindingActivity<ActivityWebOrderBinding, BaseModel>(),
    OrderJsInterface.JSCallback {

    companion object {
        private const val TAG = "WebOrderActivity"
        private const val CLIENT_INTERFACE_NAME = "order_client"
    }

    /**
     * Set by a main-frame error and cleared only when the refresh button is tapped. onPageFinished
     * also fires for a failed load, so this flag keeps the placeholder visible instead of
     * revealing the broken page.
     */
    private var hasNetError = false

    //短视频详情页用到的参数
    private var episodeRandomSid: String? = null

    override fun initData() {
        val orderUrl = intent.getStringExtra("orderUrl")
        // Not used for loading; it is echoed back unchanged in the shorts episode result.
        episodeRandomSid = intent.getStringExtra("sid");

        mBinding.orderWebview.addJavascriptInterface(OrderJsInterface(this, this),CLIENT_INTERFACE_NAME)
        // Returning true marks every long press as handled, so the WebView's default long-press
        // behaviour does not run.
        mBinding.orderWebview.setOnLongClickListener { return@setOnLongClickListener true }
        mBinding.orderWebview.webViewClient = object : WebViewClient() {

            val rotateAnimation: Animation = AnimationUtils.loadAnimation(this@WebOrderActivity, R.anim.net_error_rotate)
            // The non-null assertion throws as soon as this client is created if the placeholder
            // layout has no view with that id.
            val loadingIndicator: ImageView = mBinding.placeholderView.findViewById(R.id.error_layout_refresh_btn)!!

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (!hasNetError) {
                    view?.visibility = View.VISIBLE
                    mBinding.placeholderView.visibility = View.GONE
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                if (request != null) {
                    // Failures of subresources such as images or scripts are ignored; only the
                    // main document switches to the placeholder.
                    if (request.isForMainFrame) {
                        Logger.debugOnly(TAG, "onReceivedError ${error?.errorCode}")
                        // Stops an indicator still spinning from an earlier retry that failed
                        // again.
                        if (loadingIndicator.animation != null) {
                            loadingIndicator.clearAnimation();
                        }
                        hasNetError = true
                        view?.visibility = View.GONE
                        mBinding.placeholderView.visibility = View.VISIBLE
                        // Each main-frame error replaces the previous listener. Clearing the flag
                        // before reloading lets the next successful onPageFinished show the page
                        // again.
                        loadingIndicator.setOnClickListener {
                            hasNetError = false;
                            loadingIndicator.startAnimation(rotateAnimation);
                            // The reload runs 1000 ms after the tap, while the indicator rotates.
                            view?.postDelayed({
                                view.reload()
                            }, 1000)

                        }
                    }
                }
            }
        }

        // Every override only calls super, so the page gets the default Chrome client behaviour.
        mBinding.orderWebview.webChromeClient = object : WebChromeClient() {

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


        val webViewSetting = mBinding.orderWebview.settings
        webViewSetting.javaScriptEnabled = true
        webViewSetting.domStorageEnabled = true
        webViewSetting.databaseEnabled = true
        webViewSetting.setMinimumFontSize(1)
        webViewSetting.setMinimumLogicalFontSize(1)
        webViewSetting.allowFileAccess = true
        webViewSetting.allowContentAccess = true
        // LOAD_NO_CACHE sends every load to the network instead of the HTTP cache.
        webViewSetting.cacheMode = WebSettings.LOAD_NO_CACHE;

        // A missing orderUrl extra means no page is ever loaded.
        orderUrl?.let {
            mBinding.orderWebview.loadUrl(it)
        }
    }

    /**
     * Both launchers are registered as property initializers, so they exist before the activity
     * starts, as the Activity Result API requires. The capture launcher is declared below but is
     * already set when this callback runs.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                val intent = Intent(this@WebOrderActivity, CaptureActivity::class.java)
                captureActivityResultLauncher.launch(intent)
            } else {
                Toast.makeText(this, "Permissions Denied", Toast.LENGTH_SHORT).show()
            }
        }

    private val captureActivityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            Log.i(TAG, "captureActivityResultLauncher onResult resultCode:${result.resultCode}")
            // Only the scanner's own result code is handled; cancel and any other code are dropped
            // silently.
            if (result.resultCode == ScanCodes.Request.RESULT_CODE) {
                result.data?.extras?.let {
                    val scanResult = it.getString("result")
                    handleScanResult(scanResult)
                }
            }
        }

    private fun handleScanResult(scanResult: String?) {
        if (scanResult == null) return

        try {
            // A null decrypt result ends the flow quietly. Malformed JSON, a non-numeric ct or
            // other failures throw and are swallowed by the catch below.
            val decryptResult = CryptoUtil.decrypt("YOUR_QR_DECRYPT_KEY", scanResult)
            if (decryptResult == null) return

            val jsonResult = JSONObject(decryptResult)
            //在配置的时间范围内，验证所创建的二维码才是有效的
            val ct = jsonResult.optString("ct")
            // The configured value is in seconds and is scaled to milliseconds; 0 or an absent
            // parameter turns the age check off. Example: 300 gives 300000 ms, so a code whose ct
            // is 400000 ms old is rejected as expired.
            val qrValidTime =
                ItvContext.getParamInt("cn.drarito.api.config.param.QR_VALID_TIME", 0) * 1000L
            if (jsonResult.has("ct") && qrValidTime > 0) {
                val curTime = System.currentTimeMillis()
                // ct is compared with System.currentTimeMillis, so it must be epoch milliseconds;
                // a non-numeric value throws NumberFormatException here.
                if (curTime - ct.toLong() > qrValidTime) {
                    Toast.makeText(this, R.string.qrcode_expired, Toast.LENGTH_SHORT).show()
                    return;
                }
            }

            val v = jsonResult.optString("v")
            Logger.debugOnly("BaseWebActivity", "scan qr v = $v")
            Logger.debugOnly("BaseWebActivity", "scan qr code jsonResult = $jsonResult")
            val userName = jsonResult.optString("u")
            val password = jsonResult.optString("p")
            Logger.debugOnly("BaseWebActivity", "scan userName=${userName}")
            val type = "MeTV"
            // The hash input is password, then "MeTV", then userName; for user "a" and password
            // "b" it is "bMeTVa". The first four characters become the login code, and a shorter
            // hash makes substring throw into the catch.
            val code = CodeHasher.hash(password + type + userName)
            val finalCode = code.substring(0, 4)
            c2webQRLogin(userName, password, finalCode)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun c2webQRLogin(userName: String, password: String, code: String) {
        Logger.d("BaseWebActivity", "c2webQRLogin code =" + code + ",thread=" + Thread.currentThread())
        // Values are quoted and escaped as JS string literals
        mBinding.orderWebview.evaluateJavascript("QRLogin(${JSONObject.quote(userName)},${JSONObject.quote(password)},${JSONObject.quote(code)})", null)
    }

    override fun initDataBinding(): ActivityWebOrderBinding =
        ActivityWebOrderBinding.inflate(layoutInflater)

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Finishes without setting a result, so a caller waiting for one receives RESULT_CANCELED.
     */
    override fun w2cCloseWebView() {
        finish()
    }

    /**
     * For any order type other than these two, nothing happens and the activity stays open.
     */
    override fun w2cCloseWebViewWithParams(params: Bundle, orderType: OrderType) {
        if (orderType == OrderType.IPTV_ORDER) {
            val intent = Intent()
            val url = params.getString("url")
            intent.putExtra("url", url)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else if (orderType == OrderType.SHORTS_EPISODES_ORDER) {
            val intent = Intent()
            // The caller receives the page's ordered int array, its crc string, and the sid this
            // screen was opened with.
            intent.putExtra("ordered", params.getIntArray("ordered"))
            intent.putExtra("crc", params.getString("crc"))
            intent.putExtra("sid", episodeRandomSid)
            setResult(Activity.RESULT_OK, intent)
            finish();
        }
    }

    override fun w2cScanQr() {
        // Runs the permission request on the main thread, whatever thread the page callback
        // arrives on.
        runOnUiThread {
            Logger.d("BaseWebActivity", "w2cScanQr()")
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }


}
