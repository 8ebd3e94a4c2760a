/*
 * Hosts a web page inside the app and gives its scripts native actions through a bridge object.
 * onCreate lays out the screen, initViews reads the requested action from the intent and wires the
 * buttons, and initWebView configures the WebView, registers the bridge, builds the page address
 * from session and device parameters and loads it. The WebViewClient switches between the loading,
 * retry and content views as each load starts, finishes or fails, keeps links on the page's own
 * host inside the WebView and hands other links to outside apps. Logins requested by the page or
 * carried by a scanned QR code both go through MobileLogin, and a successful login can close the
 * screen.
 */
package cn.drarito.mobile.tv.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import crypto.CryptoUtil;
import util.StringUtils;
import config.AppConfig;
import lib.common.mobile.app.request.LoginRequestCallback;
import lib.common.mobile.app.account.Account;
import lib.common.mobile.app.account.AccountStore;
import scan.ScanCodes;
import cn.drarito.mobile.tv.utils.AppPreferences;


import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VideoDetailDAO;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.zxing.activity.CaptureActivity;

import org.json.JSONObject;

public class LandWebFrameActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key that initViews reads to choose which page this screen shows.
     */
    public static final String ACTION = "action";
    /**
     * Name under which the bridge object is visible to page scripts, so a page calls its methods
     * as client.n_login(...), client.n_close() and so on.
     */
    public static final String JS_INTERFACE_NAME = "client";

    /**
     * The only action that yields an address; for any other value buildCommunityUrl returns an
     * empty string.
     */
    public static final int ACTION_COMMUNITY = 7; // 社区
    public WebView webView;
    public View loadingView;
    public View retryView;
    /**
     * Stays 0 until initViews copies it from the intent, so initViews has to run before
     * buildCommunityUrl is reached through initWebView.
     */
    public int actionType = 0;

    /**
     * Stores declare_show as false and opens MainActivity; onClick calls this for the agree button
     * and then closes this screen.
     */
    private void acceptDeclaration() {
        AppPreferences.getInstance(this).putBoolean("declare_show", false);
        startActivity(new Intent(this, MainActivity.class));
    }

    private String buildCommunityUrl() {
        StringBuilder sb = new StringBuilder();
        if (actionType == ACTION_COMMUNITY) {
            sb.append(ItvContext.getParm("cn.drarito.api.config.domain.COMMUNITY"));
        }
        if (0 != sb.length()) {
            if (sb.lastIndexOf("/") + 1 == sb.length()) {
                sb = sb.deleteCharAt(sb.lastIndexOf("/"));
            }
            // Chooses the separator so a domain that already carries a query is extended rather
            // than given a second '?'.
            if (sb.indexOf("?") == -1) {
                sb.append("?");
            } else {
                sb.append("&");
            }
            sb.append("lg=");
            sb.append(AppConfig.language);
            sb.append("&dt=");
            sb.append(AppConfig.getDeviceType());
            sb.append("&pt=");
            sb.append(AppConfig.getPlatform());
            sb.append("&u=");
            sb.append(ItvContext.getToken());
            sb.append("&uname=");
            sb.append(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
            sb.append("&ec=");
            sb.append(AppConfig.isEcEnabled() ? "1" : "0");
            sb.append("&version=");
            sb.append(AppConfig.getVersion());
            // The node, city and check-key parameters are each added only when the configured
            // value is non-empty.
            String oid = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
            if (!StringUtils.isEmpty(oid)) {
                sb.append("&oid=");
                sb.append(oid);
            }
            String cityId = ItvContext.getParm("cn.drarito.api.config.auth.CITY_ID");
            if (!StringUtils.isEmpty(cityId)) {
                sb.append("&ctid=");
                sb.append(cityId);
            }
            String checkKey = ItvContext.getParm("cn.drarito.api.config.auth.CHECK_KEY");
            if (!StringUtils.isEmpty(checkKey)) {
                sb.append("&checkkey=");
                sb.append(checkKey);
            }
        }

        // the query carries the token and check key, so only the base address is logged
        int queryStart = sb.indexOf("?");
        Log.d("itvapp","smart community url="+(queryStart == -1 ? sb.toString() : sb.substring(0, queryStart)));

        // An empty result is still loaded by initWebView, and it makes the page host null there.
        return sb.toString();
    }

    /**
     * Without the ACTION extra the screen defaults to the community page; the title is set only
     * for that action.
     */
    private void initViews() {
        actionType = getIntent().getIntExtra(ACTION, ACTION_COMMUNITY);
        TextView txtView = findViewById(R.id.title);
        if (actionType == ACTION_COMMUNITY) {
            txtView.setText(getString(R.string.title_community));
        }

        // The shared layout's spinner is a CamomileSpinner, so it is kept as a plain View here.
        loadingView = findViewById(R.id.loading);
        retryView = findViewById(R.id.retry);

        // The back button, the retry view and the close button share onClick.
        findViewById(R.id.btn_back).setOnClickListener(this);
        retryView.setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
    }

    /**
     * Order matters: the bridge is added before loadUrl so the first page's scripts can reach it,
     * and buildCommunityUrl relies on initViews having set actionType and the loading and retry
     * views.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initWebView() {
        webView = findViewById(R.id.content);
        // Scripts are on and every cache is off, so each load fetches the page from the network.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setUserAgentString(AppConfig.getUserAgent());

        // Blocks file URLs from reading other files or other origins; these switches exist from
        // API 16 on.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // A transparent WebView lets the activity layout show behind the page.
        webView.setBackgroundColor(0);
        webView.getBackground().setAlpha(0); // 背景透明
        // From API 21 WebView blocks mixed content by default; compatibility mode lets an HTTPS
        // page load some HTTP resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.acceptThirdPartyCookies(webView);
        }

        webView.addJavascriptInterface(new ClientInterface() {

            @Override
            @JavascriptInterface
            public void n_login(final String username, final String password, final boolean isLoginFinish) {
                // The last stored token may be null, such as before any login, and is passed to
                // the request as is.
                final String lastToken = AppPreferences.getInstance(LandWebFrameActivity.this).getString("Last_Token", null);

                MobileLogin loginReq = new MobileLogin(username, password, lastToken);
                loginReq.request(new LoginRequestCallback(LandWebFrameActivity.this, new LoginRequestCallback.Listener() {

                    @Override
                    public void onFailure(Throwable reason) {
                        Toast.makeText(LandWebFrameActivity.this, getString(R.string.error_login_password),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(MobileLogin result) {
                        //更新标记
                        BaseActivity.accountTag = username;
                        // The page decides whether a successful login also closes this screen.
                        if (isLoginFinish) {
                            finish();
                        }
                    }

                }));
            }

            @Override
            @JavascriptInterface
            public void n_startBrowser(String url) {
                // Hands the page-supplied address to whatever app handles ACTION_VIEW for it.
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }


            @Override
            @JavascriptInterface
            public void n_play(String id) {
                // Loads the video details by id; only a non-null result opens PlayerActivity, with
                // the details under the PARM_VEDIO extra, and other outcomes fall to AbsCallback's
                // own handling.
                VideoDetailDAO.load(null, id, new ICallback.AbsCallback() {

                    @Override
                    public void success(Object result) {
                        VideoDetailInfo detail = (VideoDetailInfo) result;
                        if (detail != null) {
                            Intent intent = new Intent();
                            intent.setClass(LandWebFrameActivity.this, PlayerActivity.class);
                            intent.putExtra("PARM_VEDIO", detail);
                            startActivity(intent);
                        }
                    }

                });
            }

            @Override
            @JavascriptInterface
            public void n_share(String packageName, String title, String content) {
                Intent shareIntent = new Intent();

                // With an empty package name the chooser lists every app that accepts plain text;
                // a given name limits the intent to that app.
                if (!StringUtils.isEmpty(packageName)) {
                    shareIntent.setPackage(packageName);
                }

                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                shareIntent.putExtra(Intent.EXTRA_TEXT, content);

                startActivity(Intent.createChooser(shareIntent, title));
            }

            @Override
            @JavascriptInterface
            public void n_close() {
                // Lets the page close this screen.
                finish();
            }

            @Override
            @JavascriptInterface
            public void n_scanQR() {
                // With camera permission CaptureActivity starts and its result comes back to
                // onActivityResult; without it only the permission request is made, and no scan
                // starts in this call.
                int hasCameraPermission = ContextCompat.checkSelfPermission(LandWebFrameActivity.this,
                        Manifest.permission.CAMERA);
                if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(LandWebFrameActivity.this, CaptureActivity.class);
                    startActivityForResult(intent, ScanCodes.Request.REQUEST_CODE);
                } else {
                    //没有权限，去申请权限。
                    ActivityCompat.requestPermissions(LandWebFrameActivity.this,
                            new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUESTCODE);
                }

            }

        }, JS_INTERFACE_NAME);

        String communityUrl = buildCommunityUrl();
        // The host is computed once; only links on this host (compared without case) stay inside
        // the WebView, and a null host sends every link outside.
        final String communityHost = Uri.parse(communityUrl).getHost();
        webView.loadUrl(communityUrl);

        webView.setWebViewClient(new WebViewClient() {
            // Per-load flag: cleared when a load starts, set on an error and checked when the load
            // finishes, so an error page stays hidden behind the retry view.
            public boolean loadFailed = false;

            @Override
            public void onPageFinished(android.webkit.WebView view, java.lang.String url) {
                super.onPageFinished(view, url);

                if (!loadFailed) {
                    webView.setVisibility(View.VISIBLE);
                }
                // The spinner is hidden at the end of every load, failed or not.
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(android.webkit.WebView view, java.lang.String url,
                                      android.graphics.Bitmap favicon) {
                // Every new load, including a reload from retry, goes back to the loading state.
                retryView.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);

                loadFailed = false;
            }

            @Override
            public void onReceivedError(android.webkit.WebView view, int errorCode, java.lang.String description,
                                        java.lang.String failingUrl) {
                loadFailed = true;

                retryView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(android.webkit.WebView view, android.webkit.SslErrorHandler handler,
                                           android.net.http.SslError error) {
                super.onReceivedSslError(view, handler, error);
                // A page with a certificate error is not loaded; the handler cancels the load
                // instead of proceeding.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    if (url.startsWith("weixin://wap/pay?")) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else if (communityHost != null && communityHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
                        view.loadUrl(url);
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.share_please_install),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.share_please_install),//请安装相应的应用来打开该链接！
                                Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }

        });

        // Progress 100 hides the spinner and any lower value shows it, alongside the show and hide
        // done by the WebViewClient.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                if (progress == 100)
                    loadingView.setVisibility(View.GONE);
                else
                    loadingView.setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * Handles only the scan request with its success result code. The scanned text is decrypted,
     * parsed as JSON, and its u and p fields are used to log in; any failure in decryption,
     * parsing or reading the extras is printed and the screen stays as it was with no message.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ScanCodes.Request.REQUEST_CODE) {
            if (resultCode == ScanCodes.Request.RESULT_CODE) {
                String result = data.getExtras().getString("result");
                String rawResult = null;
                try {
                    rawResult = result;
                    rawResult = CryptoUtil.decrypt("YOUR_QR_DECRYPTION_KEY", rawResult);

                    JSONObject obj = new JSONObject(rawResult);
                    // Only the payload's version field is logged, not the credentials.
                    Log.d("itvapp", "sao yi sao version = " + obj.optString("v"));

                    String uname = obj.optString("u");
                    String upwd = obj.optString("p");

                    //登录
                    if (!("".equals(uname) || "".equals(upwd))) {
                        String lastToken = AppPreferences.getInstance(LandWebFrameActivity.this).getString("Last_Token", null);

                        MobileLogin loginReq = new MobileLogin(uname, upwd, lastToken);
                        loginReq.request(new LoginRequestCallback(this, new LoginRequestCallback.Listener() {

                            @Override
                            public void onFailure(final Throwable reason) {
                                Toast.makeText(LandWebFrameActivity.this, getString(R.string.scan_qr_error),
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(final MobileLogin result) {
                                // LoginRequestCallback has saved the verified account with the server's data.
                                LandWebFrameActivity.this.finish();
                            }

                        }));

                    } else {
                        Toast.makeText(LandWebFrameActivity.this, R.string.scan_qr_error, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Back first steps through the WebView history and closes the screen only when no earlier
        // page remains.
        if (v.getId() == R.id.btn_back)
        {
            if (webView.canGoBack())
                webView.goBack();
            else
                finish();
        } else if (v.getId() == R.id.retry) {
            // Shows the spinner at once; the reload then calls onPageStarted, which sets the same
            // state again.
            retryView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            webView.reload();
        } else if (v.getId() == R.id.agree) {
            acceptDeclaration();
            finish();
        } else if (v.getId() == R.id.decline || v.getId() == R.id.close) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView, or Android throws.
        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_webframe);

        // initViews must precede initWebView, because the address and the page callbacks use
        // actionType, loadingView and retryView.
        initViews();
        initWebView();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key follows the same history rule as the back button and falls to the
        // default handling once no history is left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
