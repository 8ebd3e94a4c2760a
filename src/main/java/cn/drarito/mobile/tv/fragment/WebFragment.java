/*
 * Shows a configured web page inside a fragment and keeps its header, loading spinner, retry view
 * and back button in step with the WebView's state. onCreateView fills the fields in bindViews,
 * wires the logo and remote-control buttons in initHeader, and then configures and loads the
 * WebView in setupWebView. The page URL is chosen by the "action" argument and carries session and
 * device parameters. Link clicks either load in the same WebView or go to ActionRouter.
 * Full-screen video views are moved into the hosting MainActivity's H5 frame, with a forced screen
 * orientation. Login-gated actions wait on verifyAuthentication and the pendingIntent field.
 */
package cn.drarito.mobile.tv.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import config.AppConfig;
import util.StringUtils;
import crypto.CryptoUtil;
import lib.common.mobile.app.DeviceUtils;
import lib.common.client.app.action.ActionRouter;
import core.app.client.main.login.LoginHelper;
import cn.drarito.mobile.tv.utils.DialogHelper;

import lib.common.client.app.util.UserSession;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PackageInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.UserPackagesRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;
import cn.drarito.mobile.tv.service.PushService;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import handler.MessageHandler;
import com.bumptech.glide.Glide;

import java.util.List;

public class WebFragment extends MainFragment {
    public static final String TAG = "itvapp.WebFragment";
    /**
     * Static, so it is shared by every instance of this fragment, and at most one full-screen
     * custom view is shown at a time; a non-null value marks that one is currently in the
     * activity's H5 frame.
     */
    public static View customView = null;

    /**
     * Mirrors the page title into the header, drives the delayed loading spinner, and swaps the
     * WebView for the page's full-screen view while one is shown.
     */
    public class CustomWebChromeClient extends WebChromeClient {
        /**
         * Stored when a custom view is shown and called back when it is hidden, so the page knows
         * its full-screen view is gone.
         */
        public CustomViewCallback customViewCallback;

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
            Logger.d(TAG, "onReceivedTitle " + title);
            WebFragment.this.titleText.setText(title);
        }

        /**
         * Each update below 100 schedules the spinner to appear two seconds later, so quick loads
         * never flash it; at 100, removeCallbacks drops every pending post of the runnable and the
         * spinner is hidden.
         */
        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            if (newProgress == 100) {
                WebFragment.this.handler.removeCallbacks(WebFragment.this.showLoadingRunnable);
                WebFragment.this.loadingView.setVisibility(View.GONE);
                return;
            }
            WebFragment.this.handler.postDelayed(WebFragment.this.showLoadingRunnable, 2000L);
        }

        @Override
        @Deprecated
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback customViewCallback) {
            super.onShowCustomView(view, requestedOrientation, customViewCallback);
        }

        /**
         * If a custom view is already shown, a second request is ignored and its callback is not
         * kept. Otherwise the view goes into the activity's H5 frame, the WebView is hidden and
         * the screen is forced to landscape; getActivity() must be a MainActivity here or the cast
         * fails.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
            super.onShowCustomView(view, customViewCallback);
            if (WebFragment.customView == null) {
                WebFragment.customView = view;
                ((MainActivity) WebFragment.this.getActivity()).getH5Frame().addView(WebFragment.customView);
                ((MainActivity) WebFragment.this.getActivity()).getH5Frame().setVisibility(View.VISIBLE);
                this.customViewCallback = customViewCallback;
                WebFragment.this.webView.setVisibility(View.GONE);
                WebFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        /**
         * The WebView is always made visible again; the teardown runs only when a custom view is
         * held, and it restores portrait and clears the static field so the next show request is
         * accepted.
         */
        @Override
        public void onHideCustomView() {
            WebFragment.this.webView.setVisibility(View.VISIBLE);
            if (WebFragment.customView != null) {
                WebFragment.customView.setVisibility(View.GONE);
                ((MainActivity) WebFragment.this.getActivity()).getH5Frame().removeView(WebFragment.customView);
                ((MainActivity) WebFragment.this.getActivity()).getH5Frame().setVisibility(View.GONE);
                this.customViewCallback.onCustomViewHidden();
                WebFragment.customView = null;
                WebFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                super.onHideCustomView();
            }
        }
    }

    /**
     * Values of the "action" argument, which pick the base URL in buildUrl and decide in
     * refreshTitleBar whether the native title bar is used. The default 0 matches none of them.
     */
    public static final int ACTION_COMMUNITY = 1001;
    public static final int ACTION_SELF = 1002;
    public static final int ACTION_HOME = 1003;
    // Marker that separates the page URL from an in-app action in a link.
    public final String actionMarker = "linglongapp&";
    public int action = 0;

    public WebView webView;
    public View retryView;
    public View backView;
    public ImageView logoImage;
    public View webTitleView;
    public View titleBar;
    public ItvLoadingView loadingView;
    public TextView titleText;
    /**
     * Posts and cancels showLoadingRunnable for the delayed spinner.
     */
    public final MessageHandler handler = new MessageHandler();
    /**
     * Counts logo clicks; only the tenth click passes true to MainActivity.setFocusable, and every
     * other click passes false.
     */
    public int logoClickCount = 0;
    /**
     * Activity to start once login succeeds; it is set by the remote button and cleared after it
     * starts.
     */
    public Intent pendingIntent = null;
    /**
     * Set by onReceivedError so that onPageFinished, which still fires for a failed load, keeps
     * the WebView hidden behind the retry view.
     */
    public boolean loadError = false;
    /**
     * Retry clears the error flag before reloading, so a successful reload shows the WebView
     * again. Back only steps back in the WebView history.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.retry) {
                WebFragment.this.loadError = false;
                WebFragment.this.retryView.setVisibility(View.GONE);
                WebFragment.this.loadingView.setVisibility(View.VISIBLE);
                WebFragment.this.webView.reload();
            } else if (id == R.id.back_img) {
                WebFragment.this.goBackInWebView();
            }
        }
    };
    public final Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            WebFragment.this.loadingView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * The pending flag is cleared before the request and set again on failure, so a failed check
     * can be retried later.
     */
    private void showExpiredPackagesTips() {
        AppConfig.checkPackagesPending = false;
        // The PACKAGE_TIPS_CONDITION parameter defaults to 2. With 0 no request is made, 2 lists
        // expired packages, 1 lists all packages, and any other value yields no list and no
        // dialog.
        if (ItvContext.getParmInt("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION", 2) != 0) {
            new UserPackagesRequest(getActivity(), 1000, 1).request(new IRequest.RequestCallback() {
                @Override
                public void success(IRequest iRequest) {
                    List<PackageInfo> list;
                    UserPackagesRequest userPackagesRequest = (UserPackagesRequest) iRequest;
                    if (ItvContext.getParmInt("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION", 2) == 2) {
                        list = userPackagesRequest.getExpiredPackages();
                    } else if (ItvContext.getParmInt("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION", 2) == 1) {
                        list = userPackagesRequest.getPackages();
                    } else {
                        list = null;
                    }
                    // A dialog is shown only for a non-empty list.
                    if (list != null && list.size() > 0) {
                        DialogHelper.createPackageDialog(WebFragment.this.getActivity(), list, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                            }
                        }).show();
                    }
                }

                @Override
                public void failure(IRequest iRequest, Throwable th) {
                    AppConfig.checkPackagesPending = true;
                }
            });
        }
    }

    /**
     * On the home page with no WebView history, the native title bar is shown. Any other page, or
     * a home page that has navigated forward, shows the web title instead, with the back button
     * only when there is history to go back to.
     */
    private void refreshTitleBar() {
        if (this.action == ACTION_HOME && !canGoBackInWebView()) {
            this.titleBar.setVisibility(View.VISIBLE);
            this.webTitleView.setVisibility(View.INVISIBLE);
            return;
        }
        this.webTitleView.setVisibility(View.VISIBLE);
        this.titleBar.setVisibility(View.INVISIBLE);
        if (canGoBackInWebView()) {
            this.backView.setVisibility(View.VISIBLE);
        } else {
            this.backView.setVisibility(View.GONE);
        }
    }

    public boolean canGoBackInWebView() {
        WebView webView = this.webView;
        return webView != null && webView.canGoBack();
    }

    /**
     * Returns false when the view is missing or has no history, so a caller can fall back to its
     * own back handling.
     */
    public boolean goBackInWebView() {
        WebView webView = this.webView;
        if (webView == null || !webView.canGoBack()) {
            return false;
        }
        this.webView.goBack();
        return true;
    }

    /**
     * Skipped for a null view or an empty URL; Glide loads the image asynchronously into the view.
     */
    private void loadImage(Context context, ImageView imageView, String url) {
        if (imageView != null && !StringUtils.isEmpty(url)) {
            Glide.with(context).load(url).into(imageView);
        }
    }

    /**
     * Must run after the layout is inflated. An early return when the remote is disabled for this
     * device hides the remote button and leaves it without a click listener.
     */
    public void initHeader(View view) {
        this.logoImage = view.findViewById(R.id.mid_logo_image);
        this.logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WebFragment.this.getActivity() instanceof MainActivity) {
                    WebFragment.this.logoClickCount = WebFragment.this.logoClickCount + 1;
                    ((MainActivity) WebFragment.this.getActivity()).setFocusable(WebFragment.this.logoClickCount == 10);
                }
            }
        });
        loadImage(getActivity(), this.logoImage, ItvContext.getParm("cn.drarito.api.config.parm.LOGO_URL"));
        ImageView imageView = view.findViewById(R.id.home_remote);
        if (DeviceUtils.isRemoteDisabled(activity)) {
            imageView.setVisibility(View.GONE);
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent is kept first so that, when not logged in, verifyAuthentication can
                // start it after a successful login; when logged in it starts at once, after the
                // current user session is cleared with null.
                WebFragment.this.pendingIntent = new Intent(WebFragment.this.getActivity(), RemoteControlActivity.class);
                if (ItvContext.isLogin()) {
                    UserSession.getInstance().setCurrent(null);
                    WebFragment.this.startActivity(WebFragment.this.pendingIntent);
                    WebFragment.this.pendingIntent = null;
                    return;
                }
                WebFragment.this.verifyAuthentication();
            }
        });
    }

    /**
     * Builds the base URL for the current action and appends the session query. An unmatched
     * action, or a base that is empty, leaves the builder empty and returns "" with no query. One
     * trailing slash is dropped before the query: a home base "x/" becomes "x?lg=…". ACTION_SELF
     * first adds "about", so a base "x" becomes "x?about&lg=…".
     */
    private String buildUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        int i = this.action;
        if (i == ACTION_HOME) {
            stringBuilder.append(ItvContext.getParm("cn.drarito.api.config.param.HOME_URL"));
        } else if (i == ACTION_COMMUNITY) {
            stringBuilder.append(ItvContext.getParm("cn.drarito.api.config.domain.COMMUNITY"));
        } else if (i == ACTION_SELF) {
            stringBuilder.append(ItvContext.getParm("cn.drarito.api.config.domain.SELF"));
            // Picks the separator so that "about" starts the query or extends one already in the
            // base.
            if (stringBuilder.indexOf("?") == -1) {
                stringBuilder.append("?");
            } else {
                stringBuilder.append("&");
            }
            stringBuilder.append("about");
        }
        if (stringBuilder.length() != 0) {
            if (stringBuilder.lastIndexOf("/") + 1 == stringBuilder.length()) {
                stringBuilder = stringBuilder.deleteCharAt(stringBuilder.lastIndexOf("/"));
            }
            // Checked again because the base, or the "about" step above, may already have opened
            // the query.
            if (stringBuilder.indexOf("?") == -1) {
                stringBuilder.append("?");
            } else {
                stringBuilder.append("&");
            }
            stringBuilder.append("lg=" + AppConfig.language);
            stringBuilder.append("&dt=" + AppConfig.getDeviceType());
            stringBuilder.append("&pt=" + AppConfig.getPlatform());
            stringBuilder.append("&u=" + ItvContext.getToken());
            stringBuilder.append("&uname=" + ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
            StringBuilder sb = new StringBuilder();
            sb.append("&ec=");
            sb.append(AppConfig.isEcEnabled() ? "1" : "0");
            stringBuilder.append(sb.toString());
            stringBuilder.append("&version=" + AppConfig.getVersion());
            // ukey is a signature made by CryptoUtil.sign from the device id, the user id taken
            // from ItvContext's data map, and AppConfig.signKey.
            stringBuilder.append("&ukey=" + CryptoUtil.sign(AppConfig.getDeviceId(), (String) ItvContext.getAllData().get("cn.drarito.api.config.auth.USER_ID"), null, AppConfig.signKey));
            String nodeId = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
            if (!StringUtils.isEmpty(nodeId)) {
                stringBuilder.append("&oid=" + nodeId);
            }
            String cityId = ItvContext.getParm("cn.drarito.api.config.auth.CITY_ID");
            if (!StringUtils.isEmpty(cityId)) {
                stringBuilder.append("&ctid=" + cityId);
            }
            String checkKey = ItvContext.getParm("cn.drarito.api.config.auth.CHECK_KEY");
            if (!StringUtils.isEmpty(checkKey)) {
                stringBuilder.append("&checkkey=" + checkKey);
            }
        }
        // Only the part before "?" is logged, keeping the token and keys out of the log.
        Log.d("itvapp", "web frament url=" + withoutQuery(stringBuilder.toString()));
        return stringBuilder.toString();
    }

    // Drops the query, which carries the session token and keys, before a URL is logged.
    private static String withoutQuery(String url) {
        if (url == null) {
            return null;
        }
        int queryStart = url.indexOf('?');
        return queryStart == -1 ? url : url.substring(0, queryStart);
    }

    /**
     * Configures the WebView and its two clients before loading, so the first page already gets
     * the error, routing and spinner handling. It needs bindViews to have run, because it reads
     * the views and the action.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setAppCacheEnabled(false);
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.getSettings().setUserAgentString(AppConfig.getUserAgent());
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.getBackground().setAlpha(0);
        // These file-URL setters exist from API 16, hence the version check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            this.webView.getSettings().setAllowFileAccessFromFileURLs(false);
        }
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                Logger.d(TAG, "onPageFinished " + withoutQuery(url));
                // onPageFinished also fires after an error, so the WebView is shown only when the
                // load did not fail; the header and spinner are updated either way.
                if (!WebFragment.this.loadError) {
                    WebFragment.this.webView.setVisibility(View.VISIBLE);
                }
                WebFragment.this.refreshTitleBar();
                WebFragment.this.titleText.setText(webView.getTitle());
                WebFragment.this.handler.removeCallbacks(WebFragment.this.showLoadingRunnable);
                WebFragment.this.loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // Hides the page behind the retry view and cancels any pending spinner, so the
                // spinner does not appear over the retry view.
                WebFragment.this.loadError = true;
                WebFragment.this.retryView.setVisibility(View.VISIBLE);
                WebFragment.this.webView.setVisibility(View.GONE);
                WebFragment.this.handler.removeCallbacks(WebFragment.this.showLoadingRunnable);
                WebFragment.this.loadingView.setVisibility(View.GONE);
            }

            // Returns true in every case, so each link is handled here: plain links load in this
            // same WebView. A link holding the marker is split around it: from
            // "p?linglongapp&act", "p?" becomes the page URL and "act" the action for
            // ActionRouter. Any exception from the router is shown as a toast.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (url == null || !url.contains("linglongapp&")) {
                    webView.loadUrl(url);
                } else {
                    int markerIndex = url.indexOf("linglongapp&");
                    if (markerIndex == -1) {
                        webView.loadUrl(url);
                        return true;
                    }
                    // 12 is the length of the marker "linglongapp&", so the action starts right
                    // after it.
                    String routedAction = url.substring(markerIndex + 12);
                    String pageUrl = url.substring(0, markerIndex);
                    try {
                        ActionRouter.handle(routedAction, WebFragment.this.getActivity(), pageUrl);
                    } catch (Exception e) {
                        Toast.makeText(WebFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });
        this.webView.setWebChromeClient(new CustomWebChromeClient());
        this.webView.loadUrl(buildUrl());
    }

    /**
     * requireLogin comes from the base class. On success the logo is reloaded for the new session,
     * the package tips and push service start, and a pending activity is launched. On failure an
     * error dialog is shown whose confirm button calls this method again, so the user can retry as
     * often as they like.
     */
    private void verifyAuthentication() {
        requireLogin(new LoginHelper.LoginCallback() {
            @Override
            public void success() {
                WebFragment.this.logoImage.setImageDrawable(null);
                WebFragment.this.loadImage(WebFragment.this.getActivity(), WebFragment.this.logoImage, ItvContext.getParm("cn.drarito.api.config.parm.LOGO_URL"));
                WebFragment.this.showExpiredPackagesTips();
                PushService.startPush(WebFragment.this.getActivity());
                // Consumed once, so a later login does not start the activity again.
                if (WebFragment.this.pendingIntent != null) {
                    WebFragment.this.startActivity(WebFragment.this.pendingIntent);
                    WebFragment.this.pendingIntent = null;
                }
            }

            @Override
            public void failure(Throwable th) {
                DialogHelper.showErrorDialog(WebFragment.this.getActivity(), th.getMessage(), new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm(String message) {
                        WebFragment.this.verifyAuthentication();
                    }

                    @Override
                    public void onCancel(String message) {
                    }
                });
            }
        }, false);
    }

    @Override
    public void loadData() {
    }

    @Override
    public void onLoadError() {
        this.retryView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the "action" argument and binds the views; getArguments() must be non-null. It has to
     * run before initHeader and setupWebView, which use these fields.
     */
    public void bindViews(View view) {
        this.action = getArguments().getInt("action", 0);
        this.webView = view.findViewById(R.id.content);
        this.retryView = view.findViewById(R.id.retry);
        this.loadingView = view.findViewById(R.id.loading);
        this.titleText = view.findViewById(R.id.txt_title);
        this.backView = view.findViewById(R.id.back_img);
        this.titleBar = view.findViewById(R.id.title_bar);
        this.webTitleView = view.findViewById(R.id.frament_web_title);
        this.titleText.setText(getArguments().getString("title", ""));
        this.retryView.setOnClickListener(this.clickListener);
        this.backView.setOnClickListener(this.clickListener);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int orientation = configuration.orientation;
        // Landscape switches the window to full screen and portrait switches it back. Other
        // orientation values leave the flags unchanged, which pairs with the orientation forced
        // while a custom view is shown.
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: views and action first, then the header, then the WebView setup that
        // loads the URL built from the action.
        View root = inflater.inflate(R.layout.frament_web_layout, container, false);
        bindViews(root);
        initHeader(root);
        setupWebView();
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("lifecycle", "onDetach");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the fragment's pause to the WebView so the page's processing is paused while
        // the fragment is not in the foreground; onResume undoes it.
        this.webView.onPause();
        Log.d("lifecycle", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        this.webView.onResume();
        Log.d("lifecycle", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("lifecycle", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("lifecycle", "onStop");
    }
}
