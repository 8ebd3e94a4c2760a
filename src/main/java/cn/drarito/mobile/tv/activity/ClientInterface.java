/*
 * Declares the native methods a WebView page can call; each carries @JavascriptInterface so that,
 * on API 17 and later, script can reach it through addJavascriptInterface.
 */
package cn.drarito.mobile.tv.activity;

import android.webkit.JavascriptInterface;

public interface ClientInterface {
    @JavascriptInterface
    void n_startBrowser(String url);

    @JavascriptInterface
    void n_play(String url);

    @JavascriptInterface
    void n_login(String name, String password, boolean remember);

    @JavascriptInterface
    void n_share(String platform, String title, String description);

    @JavascriptInterface
    void n_scanQR();

    @JavascriptInterface
    void n_close();
}
