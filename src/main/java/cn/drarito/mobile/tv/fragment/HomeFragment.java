/*
 * Runs the home tab: a group list whose header holds an auto-scrolling hot-link gallery, plus
 * header buttons, account badges, a package-expiry dialog and guest login. onCreateView binds the
 * views and listeners. After that, onActivityCreated, onResume, loadData and a successful login
 * each call loadHomeData, whose two DAO callbacks fill the gallery and the list. A Timer posts
 * message 0 every five seconds to move the gallery one item. It starts on resume and after hot
 * links load, and stops on pause, on stop and while the gallery is touched. Clicks on hot links go
 * to detail pages, the player, a browser URL or another tab, and pendingIntent holds a
 * remote-control launch until login succeeds.
 */
package cn.drarito.mobile.tv.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import crypto.CryptoUtil;
import util.StringUtils;
import util.DomainUtils2;
import config.AppConfig;
import app.core.base.platform.report.hotlink.HotLinkTracker;
import lib.common.mobile.app.DeviceUtils;
import callback.PlayContinueCallback.ContinueTag;
import app.core.mobile.common.adapter.GroupListAdapter2;
import app.core.mobile.common.adapter.HotLinkAdapter;
import lib.common.mobile.app.request.LoginRequest;
import lib.common.mobile.app.account.Account;
import lib.common.mobile.app.account.AccountStore;
import cn.drarito.mobile.tv.utils.AppPreferences;
import lib.common.mobile.app.manager.SessionManager;
import lib.common.client.app.util.UserSession;
import cn.drarito.mobile.tv.utils.DialogHelper;
import core.app.client.main.login.LoginHelper;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.HotLinkInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.GroupDAO;
import cn.drarito.framework.vedio.api.v3.dao.HotLinkDAO;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VideoDetailDAO;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest.RequestCallback;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.framework.vedio.api.v3.request.aaa.UserPackagesRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.ChannelDetailActivity;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.MultiNodeActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;
import cn.drarito.mobile.tv.activity.SearchActivity;
import cn.drarito.mobile.tv.activity.SwitchAccountActivity;
import cn.drarito.mobile.tv.activity.VODDetailActivity;
import cn.drarito.mobile.tv.service.PushService;
import cn.drarito.mobile.tv.widget.IteratorRadioGroup;

import handler.MessageHandler;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends MainFragment implements OnItemClickListener,
		 OnClickListener {
	/**
	 * Indicator dots: hotLinkCallback sets their count to listSize, and the gallery selection
	 * listener checks dot position % listSize.
	 */
	public IteratorRadioGroup pointGroup;
	public Timer scrollTimer;
	/**
	 * Count of hot links from the last non-empty load; it is the modulus that maps a gallery
	 * position to a dot.
	 */
	public int listSize;

	public final int startIndex = 0;
	/**
	 * Reassigned in bindViews to the gallery inside the list header view, so every later call acts
	 * on that copy.
	 */
	public Gallery hotLinkGallery = null;
	public ListView groupList = null;
	public PopupWindow loginPopup;
	public ImageView nodeImage;
	public TextView nodeName;
	public View listLoading;
	public View galleryLoading;
	public View logoffLoading;
	public ImageView midLogo;
	public ImageView topLeftLogo;
	// 网络类型图标
	public ImageView netTypeLogo;
	// 切换账号按钮
	public View switchAccountButton;
	// 遥控器按钮
	public ImageView remoteButton;
	// 搜索按钮
	public ImageView searchButton;

	/**
	 * Remote-control intent kept while ensureLogin runs; the login success callback starts it and
	 * clears it.
	 */
	public Intent pendingIntent = null;

	// 顶部Logo的点击次数
	public int logoClickCount = 0;

	/**
	 * ScrollTask runs on the Timer thread and posts message 0 here, so the gallery is moved from
	 * the handler callback and not from the timer thread.
	 */
	public final MessageHandler handler = new MessageHandler(new Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// A synthetic right-key press advances the gallery by one item; any other message
				// code returns false, meaning not handled.
				hotLinkGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
				return true;
			}
			return false;
		}
	});

	/**
	 * Fills the header gallery from HotLinkDAO; on failure the fragment's reload view is shown.
	 */
	public final ICallback hotLinkCallback = new ICallback.AbsCallback() {

		@Override
		public void failure(Throwable e) {
			showReloadView();
		}

		@Override
		public void success(Object result) {
			if (activity == null) {
				// activity 已经被回收
				return;
			}
			List<HotLinkInfo> list = (List<HotLinkInfo>) result;
			// An empty or null list returns early, so the gallery spinner stays visible and
			// auto-scroll is not started.
			if (list == null || list.size() == 0) {
				return;
			}
			hotLinkGallery.setAdapter(new HotLinkAdapter(activity, list));
			listSize = list.size();
			pointGroup.setPointCount(listSize);
			pointGroup.setVisibility(View.VISIBLE);
			// Selects a multiple of the size, so position % listSize starts on the first dot; for
			// example 5 links select 10000, and 10000 % 5 = 0.
			hotLinkGallery.setSelection(list.size() * 2000);
			galleryLoading.setVisibility(View.GONE);

			// Hot links are known only now, so the timer is restarted here as well as in onResume.
			startScrollTimer();
		}
	};

	/**
	 * Fills the group list from GroupDAO; a null result still sets an adapter, with a null child
	 * list.
	 */
	public final ICallback groupCallback = new ICallback.AbsCallback() {

		@Override
		public void failure(Throwable e) {
			listLoading.setVisibility(View.GONE);
			showReloadView();
		}

		@Override
		public void success(Object result) {
			if (activity == null) {
				// activity 已经被回收
				return;
			}
			List list = null;
			if (result != null) {
				GroupInfo gi = (GroupInfo) result;
				list = gi.getChildList();
			}
			// Passes this fragment to the adapter, so taps on group items can reach onItemClick
			// through the BaseAdapter branch.
			GroupListAdapter2 groupAdapter = new GroupListAdapter2(activity,
					list, HomeFragment.this);
			groupList.setAdapter(groupAdapter);
			listLoading.setVisibility(View.GONE);
		}
	};

	/**
	 * 根据给定的tab Id，切换到指定的Tab页面
	 * 
	 * @param id
	 */
	private void switchToTab(int id, Bundle bundle) {
		// The bundle is handed to the activity before checkTab, so it is already in place when the
		// target tab is switched in.
		if (bundle != null) {
			activity.setPendingArguments(bundle);
		}
		activity.checkTab(id);
	}

	/**
	 * A cancelled Timer cannot be rescheduled, which is why startScrollTimer always builds a new
	 * one; the field keeps the dead instance.
	 */
	private void cancelScrollTimer() {
		if (scrollTimer != null) {
			scrollTimer.cancel();
		}
	}

	private void refreshHeader() {
		// With multiple nodes, the node image opens MultiNodeActivity through onClick and the
		// current node name is shown.
		if (AppConfig.multiNodeEnabled) {
			nodeImage.setOnClickListener(this);
			nodeName.setText(AppConfig.nodeName);
		} else {
			// Without multiple nodes, every package except cn.drarito.mobile.bz swaps the node
			// widgets and the middle logo for the top-left logo.
			if (activity != null
					&& !activity.getPackageName().equals("cn.drarito.mobile.bz")) {
				nodeImage.setVisibility(View.GONE);
				nodeName.setVisibility(View.GONE);
				midLogo.setVisibility(View.GONE);
				topLeftLogo.setVisibility(View.VISIBLE);
				// A configured LOGO_URL is loaded with Glide, using the bundled logo as
				// placeholder; otherwise the bundled logo is set directly.
				if (!StringUtils.isEmpty(ItvContext
						.getParm("cn.drarito.api.config.parm.LOGO_URL"))) {
					Glide.with(activity).load(ItvContext
							.getParm("cn.drarito.api.config.parm.LOGO_URL"))
							.placeholder(R.drawable.top_left_logo).into(topLeftLogo);
				} else {
					topLeftLogo.setImageResource(R.drawable.top_left_logo);
				}
					// 记录Logo的点击次数，第十次点击时通知主页面
					topLeftLogo.setOnClickListener(v -> {
						// Clicks are counted only while the host is MainActivity.
						if (getActivity() instanceof MainActivity) {
							logoClickCount++;

							MainActivity mainActivity =(MainActivity) getActivity();
							mainActivity.setFocusable(logoClickCount==10);

						}
					});

			}
		}
		// In top-search mode the search button replaces the remote button.
		if (DeviceUtils.isTopSearchEnabled(activity)) {
			remoteButton.setVisibility(View.GONE);
			searchButton.setOnClickListener(v -> {
				startActivity(new Intent(getContext(), SearchActivity.class));
			});
			searchButton.setVisibility(View.VISIBLE);
		} else {
			// Otherwise the remote button is shown in every package except cn.drarito.mobile.tv,
			// and the search button is hidden.
			if (activity.getPackageName().equals("cn.drarito.mobile.tv")) {
				remoteButton.setVisibility(View.GONE);
			} else {
				remoteButton.setVisibility(View.VISIBLE);
			}
			// When logged in, this clears the current user session and opens the remote control at
			// once; otherwise it keeps the intent and calls ensureLogin, whose success path
			// launches it.
			remoteButton.setOnClickListener(v -> {
				pendingIntent = new Intent(activity,
						RemoteControlActivity.class);
				if (ItvContext.isLogin()) {
					UserSession.getInstance().setCurrent(null);
					startActivity(pendingIntent);
					pendingIntent = null;
				} else {
					ensureLogin();
				}
			});
			searchButton.setVisibility(View.GONE);
		}
	}

	private void requestUserPackages() {
		// The flag is cleared up front and set back only by the request failure, so onResume
		// retries only after a failed request.
		AppConfig.checkPackagesPending = false;
		/*
		 * 套餐提示条件：0 不提示，1 提示所有套餐，2 仅提示过期套餐
		 */
		int condition = ItvContext.getParmInt(
				"cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION", 2);
		// Condition 0 returns with the flag already cleared, so no request is made and no retry
		// happens later.
		if (condition == 0) {
			// 不提示
			return;
		}
		new UserPackagesRequest(activity, 1000, 1).request(new RequestCallback() {

			@Override
			public void success(IRequest request) {
				UserPackagesRequest up = (UserPackagesRequest) request;
				List list = null;
				// The condition is read again when the response arrives: 2 lists expired packages,
				// 1 lists all packages, and any other value leaves the list null, so no dialog
				// appears.
				if (ItvContext.getParmInt(
						"cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION", 2) == 2) {
					// 过期
					list = up.getExpiredPackages();
				} else if (ItvContext.getParmInt(
						"cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION", 2) == 1) {
					// 所有
					list = up.getPackages();
				}

				if (list == null || list.size() <= 0) {
					return;
				}

				MainActivity context = (MainActivity) activity;
				if (null == context) {
					return;
				}
				// The package dialog's item-click listener does nothing, so the dialog only
				// informs.
				DialogHelper.createPackageDialog(context, list, (parent, view,
						position, id) -> {
				}).show();
			}

			@Override
			public void failure(IRequest request, Throwable e) {
				AppConfig.checkPackagesPending = true;
			}
		});
	}

	private void refreshAccountViews() {
		// Returns before touching views that are not bound yet or when the fragment is detached.
		if (netTypeLogo == null || activity == null) {
			return;
		}
		// Outside top-search mode the network badge and the switch-account button are left
		// untouched.
		if(!DeviceUtils.isTopSearchEnabled(activity)){
			return;
		}
		// An ANONYMOUS user hides the badge, user type 5 shows the mobile badge, and any other
		// non-empty user id shows the IPTV badge; an empty id leaves the badge as it was.
		if ("ANONYMOUS".equalsIgnoreCase(
				ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"))) {
			netTypeLogo.setVisibility(View.GONE);
		} else if (ItvContext
				.getParmInt("cn.drarito.api.config.auth.USER_TYPE", 0) == 5) {
			netTypeLogo.setImageResource(R.drawable.net_logo_mobie);
			netTypeLogo.setVisibility(View.VISIBLE);
		} else if (!StringUtils.isEmpty(ItvContext
				.getParm("cn.drarito.api.config.auth.USER_ID"))) {
			netTypeLogo.setImageResource(R.drawable.net_logo_iptv);
			netTypeLogo.setVisibility(View.VISIBLE);
		}
		// The switch-account button appears only when AccountStore has at least one saved account.
		List<Account> list = AccountStore.getAccounts(activity);
		if (list == null || list.size() <= 0) {
			switchAccountButton.setVisibility(View.GONE);
		} else {
			switchAccountButton.setVisibility(View.VISIBLE);
			switchAccountButton.setOnClickListener(v -> {
				activity.startActivity(new Intent(activity,
						SwitchAccountActivity.class));
			});
		}
	}

	private void createLoginPopup(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.logged_popup_window,
				null, true);
		int width = activity.getResources().getDimensionPixelSize(
				R.dimen.login_pop_width);
		int height = activity.getResources().getDimensionPixelSize(
				R.dimen.login_pop_height);

		// A focusable popup sized from dimension resources, with an empty bitmap background set on
		// it.
		loginPopup = new PopupWindow(view, width, height, true);
		loginPopup.setBackgroundDrawable(new BitmapDrawable());

		// The popup's cancel button goes through onClick, which logs in as guest.
		view.findViewById(R.id.login_pop_canceled).setOnClickListener(this);
	}

	private void loadLogo(Context ctx, ImageView logoImage, String url) {
		// Does nothing on a null view, an empty URL or a null context, so the current image stays.
		if (logoImage == null) {
			return;
		}
		if (StringUtils.isEmpty(url)) {
			return;
		}
		if (ctx == null) {
			return;
		}
		Glide.with(ctx).load(url).into(logoImage);

	}

	private void bindViews(ViewGroup root) {
		nodeImage = root.findViewById(R.id.image_node);
		topLeftLogo =root.findViewById(R.id.leftTopLogo);
		nodeName = root.findViewById(R.id.node_name);
		midLogo = root.findViewById(R.id.mid_logo_image);
		// The gallery gets a 16:9 height from the window width using integer division first; a
		// width of 1080 gives 1080 / 16 = 67, then 67 * 9 = 603.
		int windowWidth = activity.getWindowManager().getDefaultDisplay()
				.getWidth();
		hotLinkGallery = root.findViewById(R.id.home_hotlink_gallery);
		LayoutParams layoutParams = hotLinkGallery.getLayoutParams();
		layoutParams.width = LayoutParams.MATCH_PARENT;
		layoutParams.height = windowWidth / 16 * 9;
		hotLinkGallery.setLayoutParams(layoutParams);

		groupList = root.findViewById(R.id.home_group_list);
		listLoading = root.findViewById(R.id.list_loading);

		// The layout's gallery is removed, and its layout params size the list header, so the
		// header matches it; the field is then pointed at the gallery inside the header.
		root.removeView(hotLinkGallery);
		View headView = activity.getLayoutInflater().inflate(
				R.layout.home_list_header_view, null);
		headView.setLayoutParams(new AbsListView.LayoutParams(hotLinkGallery
				.getLayoutParams()));
		groupList.addHeaderView(headView);

		pointGroup = root.findViewById(R.id.point_group);
		hotLinkGallery = headView
				.findViewById(R.id.home_header_hotlink_gallery);

		galleryLoading = root.findViewById(R.id.gallery_loading);
		// The middle logo is loaded once here; loadHomeData clears it and loads it again.
		loadLogo(activity, midLogo,
				ItvContext.getParm("cn.drarito.api.config.parm.LOGO_URL"));
		logoffLoading = root.findViewById(R.id.logoff_loading);

		// 遥控器按钮
		remoteButton = root.findViewById(R.id.home_remote);
		// 网络类型图标
		netTypeLogo = root.findViewById(R.id.mpt_net_type_logo);
		// 切换用户按钮
		switchAccountButton = root.findViewById(R.id.btn_switch_account);
		searchButton = root.findViewById(R.id.btn_search);

	}

	private void ensureLogin() {
		// On success this reloads home data, checks packages, starts push and launches any pending
		// intent. On failure a retry dialog can call ensureLogin again, and cancel leaves
		// pendingIntent set.
		requireLogin(new LoginHelper.LoginCallback() {
					@Override
					public void success() {
						loadHomeData();
						requestUserPackages();
						PushService.startPush(activity);
						if (pendingIntent != null) {
							UserSession.getInstance().setCurrent(null);
							startActivity(pendingIntent);
							pendingIntent = null;
						}
					}

					@Override
					public void failure(Throwable e) {
						String msg = e.getMessage();
						DialogHelper.showRetryDialog(activity, msg,
								new DialogHelper.ConfirmListener() {

									@Override
									public void onCancel(String message) {
										// nothing
									}

									@Override
									public void onConfirm(String message) {
										ensureLogin();
									}
								});
					}
				}, false);
	}

	private void loginAsGuest() {
		// Logs in with empty credentials in the configured login mode.
		MobileLogin request = new MobileLogin("", "", AppConfig.loginMode);
		request.request(new LoginRequest(activity,
				new LoginRequest.LoginRequestListener() {
					@Override
					public void onSuccess(Account account) {
						// On success this reloads data, blanks the saved user name and password,
						// clears the session and rebuilds the tabs.
						loadHomeData();
						// 清除保存的用户名 密码
						AppPreferences.getInstance(activity).putString("user_name", "");
						AppPreferences.getInstance(activity).putString("pass_word", "");
						logoffLoading.setVisibility(View.GONE);
						SessionManager.getInstance().clearSession();
						activity.updateTabs();
					}

					@Override
					public void onFailure(Throwable e) {
						String msg = e.getMessage();
						DialogHelper.showRetryDialog(activity, msg,
								new DialogHelper.ConfirmListener() {

									@Override
									public void onCancel(String message) {
										logoffLoading.setVisibility(View.GONE);
									}

									@Override
									public void onConfirm(String message) {
										// Retrying repeats the whole guest login; cancel only
										// hides the log-off spinner.
										loginAsGuest();
									}
								});
					}
				}));
		// These run right after the request is issued: the spinner shows while the login is in
		// flight, and the popup closes at once.
		logoffLoading.setVisibility(View.VISIBLE);
		loginPopup.dismiss();
	}

	private void setupGalleryListeners() {
		hotLinkGallery.setOnItemClickListener(this);
		hotLinkGallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Maps the gallery position to a dot.
				pointGroup.setCheckedItem(position % listSize);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		hotLinkGallery.setSoundEffectsEnabled(false);
		// Pressing stops auto-scroll and lifting restarts it; returning false leaves the gallery's
		// own touch handling intact.
		hotLinkGallery.setOnTouchListener((v, event) -> {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					cancelScrollTimer();
					break;
				case MotionEvent.ACTION_UP:
					startScrollTimer();
					break;
			}
			return false;
		});
	}

	private void startScrollTimer() {
		// Cancelling first keeps at most one active timer; ticks start after 5 seconds and repeat
		// every 5 seconds.
		cancelScrollTimer();
		scrollTimer = new Timer();
		scrollTimer.scheduleAtFixedRate(new ScrollTask(), 5000, 5000);
	}

	private void playVideo(VideoDetailInfo vedio) {
		// Does nothing for a null video or a detached fragment; the player gets the video and a
		// continue-confirmation tag.
		if (vedio == null || activity == null) {
			return;
		}
		Intent intent = new Intent(activity, PlayerActivity.class);
		intent.putExtra("PARM_VEDIO", vedio);
		intent.putExtra("continueTag", ContinueTag.SHOWCONFIMCONTINUE);
		startActivity(intent);
	}

	/**
	 * 根据配置参数来 打开页面
	 * 
	 */
	private void openUrl(String url) {
		// Adds language, device, platform, token, signature, version, node, city and check-key
		// parameters to the URL and opens it with ACTION_VIEW. The ukey value signs the device id
		// and user id with signKey.
		if (StringUtils.isEmpty(url)) {
			return;
		}
		// 在此给URL增加添加用户属性
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("lg", AppConfig.language);
		params.put("dt", AppConfig.getDeviceType());
		params.put("pt", AppConfig.getPlatform());
		params.put("u", ItvContext.getToken());
		params.put("ec", AppConfig.isEcEnabled() ? "1" : "0");
		params.put(
				"ukey",
				CryptoUtil.sign(AppConfig.getDeviceId(),
						ItvContext
								.getParm("cn.drarito.api.config.auth.USER_ID"),
						null, AppConfig.signKey));
		params.put("version", AppConfig.getVersion());

		params.put("oid",
				ItvContext
						.getParm("cn.drarito.api.config.parm.NODE_ID"));

		params.put(
				"ctid",
				ItvContext
						.getParm("cn.drarito.api.config.auth.CITY_ID"));
		params.put("checkkey",
				ItvContext.getParm("cn.drarito.api.config.auth.CHECK_KEY"));
		Uri uri = Uri.parse(DomainUtils2.appendParams(url, params));
		// Logs the URL without the added parameters.
		Logger.d("itvMobile", "start url " + url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);

	}

	private void openDetail(VideoDetailInfo detailVod) {
		Intent intent = new Intent();
		// LIVE, VIRTUAL_LIVE and COD types open the channel detail under "channelInfo"; every
		// other type opens the VOD detail under "vodInfo".
		switch (detailVod.getType()) {
			case LIVE:
			case VIRTUAL_LIVE:
			case COD:
			intent.setClass(activity, ChannelDetailActivity.class);
			intent.putExtra("channelInfo", detailVod);
			break;
		default:
			intent.setClass(activity, VODDetailActivity.class);
			intent.putExtra("vodInfo", detailVod);
			break;
		}
		activity.startActivity(intent);
	}

	@Override
	public void loadData() {
		loadHomeData();

		// 刷新登陆的一些View
		refreshAccountViews();
	}

	@Override
	public void onLoadError() {
		showReloadView();
	}

	public void loadHomeData() {
		// Hot links always load; the group list loads only when a home catalog group id is
		// configured.
		HotLinkDAO.load(hotLinkCallback);

		String root = ItvContext.getParm("cn.drarito.api.config.parm.HOME_CATALOG_GROUP_ID");
		if (!StringUtils.isEmpty(root)) {
			GroupDAO.load(root, groupCallback);
		}

		// Cleared first so the previous logo does not stay; if LOGO_URL is empty, loadLogo returns
		// and the logo stays blank.
		midLogo.setImageDrawable(null);
		loadLogo(activity, midLogo,
				ItvContext.getParm("cn.drarito.api.config.parm.LOGO_URL"));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadHomeData();
	}

	@Override
	public void onClick(View v) {
		// Handles the popup cancel button and the node image; any other view is ignored.
		switch (v.getId()) {
		case R.id.login_pop_canceled:
			loginAsGuest();
			break;
		case R.id.image_node:
			Intent intent = new Intent(activity, MultiNodeActivity.class);
			activity.startActivity(intent);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.home, container,
				false);
		// bindViews must run before setupGalleryListeners, because it repoints hotLinkGallery to
		// the header copy that needs the listeners.
		bindViews(root);
		setupGalleryListeners();

		createLoginPopup(inflater);

		bindReloadButton(root);

		return root;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Adapter adapter = parent.getAdapter();
		// Serves both the header gallery and the group list; the adapter type decides which branch
		// runs.
		if (adapter instanceof HotLinkAdapter) {
			final HotLinkInfo hotLink = ((HotLinkAdapter) adapter)
					.getItem(position);
			HotLinkTracker.getInstance().track(hotLink);

			switch (hotLink.getEntryType()) {
				case Detail:
				// Detail entries fetch the video and open its detail page; failures fall to
				// AbsCallback's default.
				VideoDetailDAO.load(null, hotLink.getValue(),
						new ICallback.AbsCallback() {
							@Override
							public void success(Object result) {
								openDetail((VideoDetailInfo) result);
							}
						});
				break;
			case Vod:
			case Channel:
				VideoDetailDAO.load(null, hotLink.getValue(),
						new ICallback.AbsCallback() {
							@Override
							public void success(Object result) {
								playVideo((VideoDetailInfo) result);
							}
						});
				break;
			case Url:
				openUrl(hotLink.getValue());
				break;
			// Schedule entries do nothing.
			case Schedule:
				break;
			case Live_Column:
				// Column entries switch tabs, passing the value under a key named after the entry
				// type.
				Bundle bundle = new Bundle();
				bundle.putString("Live_Column", hotLink.getValue());
				switchToTab(R.id.radio_channel, bundle);
				break;
			case Vod_Column:
				bundle = new Bundle();
				bundle.putString("Vod_Column", hotLink.getValue());
				switchToTab(R.id.radio_vod, bundle);
				break;
			default:
				// Other entry types use the numeric type: 1 plays the video, 0 opens a URL, and
				// anything else does nothing.
				if (hotLink.getType() == 1) {
					VideoDetailDAO.load(null, hotLink.getValue(),
							new ICallback.AbsCallback() {
								@Override
								public void success(Object result) {
									playVideo((VideoDetailInfo) result);
								}
							});
				} else if (hotLink.getType() == 0) {
					openUrl(hotLink.getValue());
				}
				break;
			}

		} else if (adapter instanceof BaseAdapter) {
			// Group list items: a VideoDetailInfo goes to playVideo, and a VideoScheduleInfo opens
			// the player directly without a continue tag.
			Object object = ((BaseAdapter) adapter).getItem(position);
			if (object instanceof VideoDetailInfo) {
				playVideo((VideoDetailInfo) object);
			} else if (object instanceof VideoScheduleInfo) {
				Intent intent = new Intent(activity, PlayerActivity.class);
				intent.putExtra("PARM_VEDIO",
						(VideoScheduleInfo) object);
				activity.startActivity(intent);
			}
		}

	}

	@Override
	public void onPause() {
		// The timer is stopped so no scroll messages arrive while the fragment is not in the
		// foreground.
		cancelScrollTimer();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The timer restarts on every resume, even before hot links reload.
		startScrollTimer();
		// 登陆的情况下请求用户订购情况
		if (ItvContext.isLogin() && AppConfig.checkPackagesPending) {
			requestUserPackages();
		}
		refreshHeader();

		// Data and account views reload on every resume as well as in onActivityCreated.
		loadHomeData();
		// 刷新登陆的一些View
		refreshAccountViews();

	}

	@Override
	public void onStop() {
		// Stops the timer again in case onStop follows without a matching pause.
		cancelScrollTimer();
		super.onStop();
	}

	// 定时让轮播图滚动到下一张
	public class ScrollTask extends TimerTask {

		@Override
		public void run() {
			// Posts message 0 rather than moving the gallery from the timer thread.
			handler.sendEmptyMessage(0);
		}

	}

}
