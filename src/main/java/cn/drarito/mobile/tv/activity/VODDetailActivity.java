/*
 * Shows the detail screen for one video-on-demand item passed in the launching intent. onCreate
 * reads the item, and init wires the views and starts the async loads: full detail (fills
 * description and metadata), favorite state (reported back through onFavoriteStateChanged) and,
 * for LINK_VOD items, the episode list, followed by a view-history query that marks watched
 * episodes. The shared fields detailInfo and dramaAdapter are filled by those callbacks and decide
 * what the play, continue and order actions act on. onResume closes the screen if the EPG domain
 * or node id changed since creation, and otherwise refreshes history and the parental icon.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import util.StringUtils;
import util.DomainUtils2;
import model.HistoryAction;
import content.ContentType;
import cn.drarito.framework.vedio.exception.VideoException;
import lib.itv.core.client.favorite.listener.OnFavoriteStateListener;
import lib.itv.core.client.favorite.manager.FavoriteManager;
import lib.common.mobile.app.DeviceUtils;
import callback.PlayContinueCallback;
import cn.drarito.mobile.tv.utils.Navigator;
import cn.drarito.mobile.tv.utils.OrderManager;
import lib.common.mobile.app.manager.SessionManager;
import cn.drarito.mobile.tv.utils.AppPreferences;
import cn.drarito.mobile.tv.utils.DialogHelper;
import cn.drarito.mobile.tv.widget.RemoteNetworkDisconnectDialog;
import cn.drarito.mobile.tv.widget.MessageDialog;
import core.app.client.main.login.LoginHelper;
import cn.drarito.mobile.tv.widget.StbListDialog;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.SeriesDAO;
import cn.drarito.framework.vedio.api.v3.dao.VideoDetailDAO;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.adapter.VODDramaAdapter;

import com.chad.library.adapter.base.BaseQuickAdapter;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class VODDetailActivity extends BaseActivity implements View.OnClickListener, OnFavoriteStateListener {

    /**
     * Starts as the intent extra, is replaced by the loaded detail when loadDetail succeeds, and
     * gets the episode list attached by loadSeries through setChild.
     */
    public VideoDetailInfo detailInfo;
    /**
     * Its tag holds the Boolean favorite state written by onFavoriteStateChanged; while the tag is
     * null, toggleFavorite does nothing.
     */
    public ImageView favoriteButton;
    public View viewHistoryLayout;
    public TextView viewHistoryText;
    /**
     * Assigned only in the view-history success callback, taken from the recycler's adapter; while
     * it is null, play, continue and order actions use detailInfo itself.
     */
    public VODDramaAdapter dramaAdapter;
    public RecyclerView dramaRecycler;

    public ProgressBar favoriteLoading;
    /**
     * Initialised to the activity itself at construction; used as the Glide context in init.
     */
    public Context context = this;
    public ImageView parentalImage;

    public RadioButton dramaTab;
    public RadioButton descTab;
    public TextView descText;
    public View dramaContent;

    /**
     * Both values are captured at the end of onCreate and compared against ItvContext on every
     * onResume.
     */
    public String epgDomain = null;
    public String nodeId = null;

    /**
     * The button is hidden and the spinner shown until FavoriteManager reports the new state
     * through onFavoriteStateChanged, which swaps them back; tag true removes the favorite, false
     * adds it.
     */
    private void toggleFavorite() {
        // A null tag means no favorite state has arrived yet, so there is nothing to toggle.
        if (favoriteButton.getTag() == null) {
            return;
        }
        favoriteButton.setVisibility(View.GONE);
        favoriteLoading.setVisibility(View.VISIBLE);
        if ((boolean) favoriteButton.getTag()) {
            FavoriteManager.getInstance().removeFavorite(detailInfo);
        } else {
            FavoriteManager.getInstance().addFavorite(detailInfo);
        }
    }

    /**
     * For LINK_VOD items the two radio buttons are kept mutually exclusive by hand: checking one
     * unchecks the other and swaps the description and episode panels. Other types hide the
     * description tab, relabel the episode tab with the description title and show the description
     * only.
     */
    private void initTabs() {
        descText = findViewById(R.id.desc_content);
        dramaRecycler = findViewById(R.id.recyclerView);
        dramaContent = findViewById(R.id.drama_content);
        dramaTab = findViewById(R.id.tab_drama);
        descTab = findViewById(R.id.tab_desc);

        if (detailInfo.getType() == ContentType.LINK_VOD) {
            dramaTab.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    descTab.setChecked(false);
                    descText.setVisibility(View.GONE);
                    dramaContent.setVisibility(View.VISIBLE);
                }
            });

            descTab.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    dramaTab.setChecked(false);
                    descText.setVisibility(View.VISIBLE);
                    dramaContent.setVisibility(View.GONE);
                }
            });
        } else {
            descTab.setVisibility(View.GONE);
            dramaTab.setText(getResources().getString(R.string.detail_tab_desc));

            descText.setVisibility(View.VISIBLE);
            dramaContent.setVisibility(View.GONE);
        }
    }

    private void loadDetail() {
        VideoDetailDAO.load(detailInfo, new ICallback() {
            @Override
            public void success(Object result) {
                // The local variable shadows the field; a null result leaves the field as it was.
                VideoDetailInfo detailInfo = (VideoDetailInfo) result;
                if (detailInfo != null) {
                    VODDetailActivity.this.detailInfo = detailInfo;
                    if (!StringUtils.isEmpty(VODDetailActivity.this.detailInfo.getDesc())) {
                        descText.setText(Html.fromHtml(VODDetailActivity.this.detailInfo.getDesc()));
                    }
                }
            }

            @Override
            public void failure(Throwable t) {
                // The error code comes from a VideoException, or is the fixed value 651 for any
                // other throwable, and is only used to choose the dialog message.
                int errorCode = 0;
                if (t instanceof VideoException) {
                    errorCode = ((VideoException) t).getErrorCode();
                } else {
                    errorCode = 651;
                }
                // The single button cancels the dialog and finishes the activity, so a failed
                // detail load ends the screen.
                AlertDialog dialog = DialogHelper.createSingleButtonDialog(VODDetailActivity.this, getString(R.string.btn_ok), new MessageDialog.DialogClickListener() {
                    @Override
                    public void leftBtnClick(DialogInterface dialog) {
                        dialog.cancel();
                        VODDetailActivity.this.finish();
                    }

                    @Override
                    public void rightBtnClick(DialogInterface dialog) {
                    }
                });
                // Only these two codes get the error__301 message; every other code, including
                // 651, gets the server-connection message.
                if (errorCode == 210301 || errorCode == 210102) {
                    dialog.setMessage(getString(R.string.error__301));
                } else {
                    dialog.setMessage(getString(R.string.error_connect_server));
                }
                dialog.show();
            }

            @Override
            public void loading() {
            }

            @Override
            public void start() {
            }

            @Override
            public void end() {
                // Reads the field detailInfo, so the metadata shows the loaded detail after a
                // successful load and the intent's values otherwise. A null director, actor or
                // language is shown as an empty string.
                TextView director = findViewById(R.id.director);
                director.setText(String.format(getResources().getString(R.string.vod_director), detailInfo.getDirector() != null ? detailInfo.getDirector() : ""));
                TextView actor = findViewById(R.id.actor);
                actor.setText(String.format(getResources().getString(R.string.vod_actor), detailInfo.getActor() != null ? detailInfo.getActor() : ""));

                TextView language = findViewById(R.id.language);
                language.setText(String.format(getResources().getString(R.string.vod_language), detailInfo.getLanguage() != null ? detailInfo.getLanguage() : ""));
                TextView length = findViewById(R.id.duration);
                // A length of 0 or less shows an empty duration; 5400 seconds formats as
                // "01:30:00".
                length.setText(String.format(getResources().getString(R.string.vod_duration), detailInfo.getLength() > 0 ? formatDuration(detailInfo.getLength()) : ""));

            }
        });
    }

    private void loadSeries() {
        // Only called for LINK_VOD items; a null result leaves the episode grid untouched.
        SeriesDAO.load(detailInfo, new ICallback.AbsCallback() {
            @Override
            public void success(Object result) {
                if (result == null) {
                    return;
                }

                VideoDetailInfo series = (VideoDetailInfo) result;
                List<VideoDetailInfo> child = series.getChild();
                detailInfo.setChild(child);
                // Episodes are laid out eight per row. The adapter is not stored in dramaAdapter
                // here; the history query picks it up from the recycler instead.
                if (child != null && child.size() > 0) {
                    dramaRecycler.setVisibility(View.VISIBLE);
                    dramaRecycler.setLayoutManager(new GridLayoutManager(VODDetailActivity.this, 8));
                    VODDramaAdapter adapter = new VODDramaAdapter(R.layout.vod_drama_item, child);
                    dramaRecycler.setAdapter(adapter);
                    adapter.setOnItemClickListener(new DramaItemClickListener());
                    // History is queried only once there is at least one episode, so the adapter
                    // exists when the callback looks for it.
                    loadViewHistory(detailInfo);
                }
            }

            @Override
            public void end() {
                super.end();
            }

            @Override
            public void loading() {
                super.loading();
            }
        });
    }

    /**
     * Runs a QUERY history request for the item; it is called after episodes load and again on
     * every onResume.
     */
    private void loadViewHistory(VideoDetailInfo vedioInfo) {
        new ViewHistoryRetrofitRequest(HistoryAction.QUERY, null, vedioInfo, 0).request(new IRequest.RequestCallback() {

            @Override
            public void success(IRequest request) {
                ViewHistoryRetrofitRequest historyRequest = (ViewHistoryRetrofitRequest) request;
                ViewHistoryInfo historyInfo = historyRequest.getHistoryInfo();
                if (historyInfo != null) {
                    int index = historyInfo.getBookmarkIndex();
                    dramaAdapter = (VODDramaAdapter) dramaRecycler.getAdapter();
                    // With no adapter, no bookmark index (-1) or no episode list, only the
                    // last-play time is shown, with no episode number.
                    if (dramaAdapter == null || index == -1 || vedioInfo.getChild() == null) {
                        viewHistoryLayout.setVisibility(View.VISIBLE);
                        viewHistoryText.setText(getString(R.string.play_continue_lastplay) + "   "
                                + StringUtils.formatTime(Integer.valueOf(historyInfo.getBookmark())));
                    } else {
                        // Finds the grid position of the episode whose own index equals the
                        // bookmark index. For episode indices 1, 2, 3 and bookmark index 2, i ends
                        // at 1; if none matches, i ends at the last position.
                        int i = -1;
                        for (VideoDetailInfo info : vedioInfo.getChild()) {
                            i++;
                            if (info.getIndex() == index) {
                                break;
                            }
                        }
                        dramaAdapter.setSelectedPosition(i);
                        // Every video id in the history list is added to the adapter's selected
                        // ids to mark watched episodes, then the whole grid is redrawn.
                        List<ViewHistoryInfo> list = historyRequest.getHistoryList();
                        if (list != null) {
                            for (ViewHistoryInfo viewHistoryInfo : list) {
                                dramaAdapter.addSelectedId(viewHistoryInfo.getVideoInfo().getId());
                            }
                        }
                        dramaAdapter.notifyDataSetChanged();
                        viewHistoryLayout.setVisibility(View.VISIBLE);
                        // The episode number is placed between the play_continue_di and
                        // play_continue_ji strings, followed by the formatted bookmark time.
                        viewHistoryText.setText(getString(R.string.play_continue_lastplay)
                                + getString(R.string.play_continue_di) + index + getString(R.string.play_continue_ji)
                                + "   " + StringUtils.formatTime(Integer.valueOf(historyInfo.getBookmark())));
                    }
                }
            }

            @Override
            public void failure(IRequest request, Throwable t) {
                // On a failed query the history row is hidden, so the continue button is no longer
                // reachable.
                viewHistoryLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The length is in seconds. At 3600 or more it gives hours:minutes:seconds, so 3725 gives
     * totalMinutes 62, hour 1, minute 2, second 5, and "01:02:05"; below that it gives
     * minutes:seconds, so 125 gives "02:05". Locale.ENGLISH keeps the digits ASCII.
     */
    private String formatDuration(int length) {
        if (length >= 3600) {
            int totalMinutes = length / 60;
            int hour = totalMinutes / 60;
            int minute = totalMinutes % 60;
            int second = length % 60;
            return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hour, minute, second);
        } else {
            int minute = length / 60;
            int second = length % 60;
            return String.format(Locale.ENGLISH, "%02d:%02d", minute, second);
        }
    }

    /**
     * On a successful login the favorite is toggled. On failure the error message is shown, and
     * confirming retries checkLogin, so the user can loop until login works; cancelling stops.
     */
    private void checkLogin() {
        onLoginRequired(new LoginHelper.LoginCallback() {
            @Override
            public void success() {
                toggleFavorite();
            }

            @Override
            public void failure(Throwable e) {
                DialogHelper.showMessage(VODDetailActivity.this, e.getMessage(),
                        new DialogHelper.ConfirmListener() {
                            @Override
                            public void onConfirm(String message) {

                                checkLogin();
                            }

                            @Override
                            public void onCancel(String message) {

                            }
                        });
            }
        }, false);
    }

    /**
     * Acts on the selected episode when an adapter exists. A logged-in user gets orderVod
     * directly. Otherwise, with no stored orders, an order request is sent first and login opens
     * only if it succeeds; with existing orders, login opens at once.
     */
    private void playOrSubscribe() {
        VideoBaseInfo info = detailInfo;
        if (dramaAdapter != null) {
            info = dramaAdapter.getSelectedItem();
        }
        if (getAccountManager().isLogin()) {
            SessionManager.getInstance().orderVod(info.getId(), "", "0", "0");
        } else {
            if (getAccountManager().getOrders().size() <= 0) {
                OrderManager.getInstance().request(getAccountManager().createOrder(info.getId(), "", "0", "0"), new OrderManager.OrderCallback() {
                    @Override
                    public void onSuccess() {
                        Navigator.openLogin(VODDetailActivity.this);
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            } else {
                Navigator.openLogin(VODDetailActivity.this);
            }
        }
    }

    /**
     * Order matters here: the favorite views and the listener are set before queryFavoriteState so
     * its callback finds them; initTabs runs before loadDetail so descText exists for the success
     * callback; the history views are found before loadSeries, whose chain ends in
     * loadViewHistory.
     */
    private void init() {
        findViewById(R.id.btn_play).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        ImageView btn_share = findViewById(R.id.vod_detaiil_share_btn);
        // Where DeviceUtils.isSupported is false the button is hidden, but its listener is still
        // set and onClick sends that case to playOrSubscribe.
        if (DeviceUtils.isSupported(this)) {
            btn_share.setImageResource(R.drawable.detail_share_btn);
        } else {
            btn_share.setVisibility(View.GONE);
        }
        btn_share.setOnClickListener(this);

        TextView nameTxt = findViewById(R.id.detail_name);
        nameTxt.setText(detailInfo.getName());

        findViewById(R.id.btn_vod_detail_view_history).setOnClickListener(this);
        parentalImage = findViewById(R.id.parental_img);
        ImageView img = findViewById(R.id.detail_img);
        if (!StringUtils.isEmpty(detailInfo.getImageUrl())) {
            Glide.with(context).load(detailInfo.getImageUrl()).placeholder(R.drawable.home_data_bg_default).into(img);
        }
        favoriteButton = findViewById(R.id.btn_favorite);
        favoriteButton.setOnClickListener(this);
        favoriteLoading = findViewById(R.id.favorite_loading);
        FavoriteManager.getInstance().setOnFavoriteStateListener(this);

        viewHistoryLayout = findViewById(R.id.view_history);
        viewHistoryText = findViewById(R.id.txt_vod_detail_view_history);
        initTabs();
        loadDetail();
        FavoriteManager.getInstance().queryFavoriteState(detailInfo);
        if (detailInfo.getType() == ContentType.LINK_VOD) {
            loadSeries();
        }
    }

    public SessionManager getAccountManager() {
        return SessionManager.getInstance();
    }

    /**
     * Logged in, it orders the selected episode or the item itself. Logged out with no orders, it
     * shows a popup whose left button re-runs this method. Logged out with orders, it opens the
     * set-top-box list, whose callbacks also re-run this method.
     */
    public void checkAndPlay() {
        if (getAccountManager().isLogin()) {
            VideoBaseInfo info = null;
            if (dramaAdapter == null) {
                info = detailInfo;
            } else {
                info = dramaAdapter.getSelectedItem();
            }
            SessionManager.getInstance().orderVod(info.getId(), "", "0", "0");
        } else {
            RemoteNetworkDisconnectDialog dialog = null;
            if (getAccountManager().getOrders().size() <= 0) {
                dialog = DialogHelper.createActionPopup(this, new MessageDialog.DialogClickListener() {
                    @Override
                    public void leftBtnClick(DialogInterface dialog) {
                        dialog.cancel();
                        checkAndPlay();
                    }

                    @Override
                    public void rightBtnClick(DialogInterface dialog) {

                    }
                });
                // With the back key disabled, the popup can only be left through its buttons.
                dialog.setBackKeyEnabled(false);
                dialog.show();
            } else {
                checkStbConnection();
            }
        }
    }

    /**
     * PlayerActivity receives the item under "PARM_VEDIO" and the continue behaviour under
     * "continueTag".
     */
    private void startPlayerWithInfo(VideoDetailInfo info, PlayContinueCallback.ContinueTag tag) {
        Intent intent = new Intent(VODDetailActivity.this, PlayerActivity.class);
        intent.putExtra("PARM_VEDIO", info);
        intent.putExtra("continueTag", tag);
        startActivity(intent);
    }

    private void checkStbConnection() {
        DialogHelper.showMenuDialog(this, new StbListDialog.StbConnectCallback() {
            @Override
            public void onConnected() {
                checkAndPlay();
            }

            @Override
            public void failure(Throwable t) {
                Toast.makeText(VODDetailActivity.this, getString(R.string.stb_connect_error), Toast.LENGTH_LONG)
                        .show();
                checkAndPlay();
            }
        });
    }

    @Override
    public void finish() {
        // Every exit path, including the error dialog and the EPG check in onResume, gets the
        // slide-right animation.
        super.finish();
        overridePendingTransition(R.anim.sliding_right_in, R.anim.sliding_right_out);
    }

    @Override
    public void onFavoriteStateChanged(boolean isFavorite) {
        // Swaps the spinner back for the button and stores the state in the tag that
        // toggleFavorite reads.
        favoriteLoading.setVisibility(View.GONE);
        favoriteButton.setVisibility(View.VISIBLE);
        favoriteButton.setTag(isFavorite);
        if (isFavorite) {
            favoriteButton.setBackgroundResource(R.drawable.detail_favorite_btn);
        } else {
            favoriteButton.setBackgroundResource(R.drawable.detail_nofavorite_btn);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_play) {
            // The play button always uses detailInfo, not the selected episode, and lets the
            // player ask about continuing.
            startPlayerWithInfo(detailInfo, PlayContinueCallback.ContinueTag.SHOWCONFIMCONTINUE);
        } else if (id == R.id.btn_favorite) {

            // Login here is checked through ItvContext, while play and order paths check
            // SessionManager.
            if (ItvContext.isLogin()) {
                toggleFavorite();
            } else {//登录
                checkLogin();
            }
        } else if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_vod_detail_view_history) {
            // Without an adapter the item itself continues from its bookmark. With an adapter but
            // no selected item, the player opens with no extras.
            if (dramaAdapter == null) {
                startPlayerWithInfo(detailInfo, PlayContinueCallback.ContinueTag.CONTINUE);
            } else {
                VideoDetailInfo info = dramaAdapter.getSelectedItem();
                if (info == null) {
                    Intent intent = new Intent(this, PlayerActivity.class);
                    startActivity(intent);
                } else {
                    startPlayerWithInfo(info, PlayContinueCallback.ContinueTag.CONTINUE);
                }

            }
        } else if (id == R.id.vod_detaiil_share_btn) {
            // Sharing needs a non-empty WAP_URL parameter; the item id is appended as the "id"
            // query parameter and the link is sent as plain text through a chooser. An empty URL
            // makes the click do nothing.
            if (DeviceUtils.isSupported(this)) {
                String wap_url = ItvContext.getParm("cn.drarito.api.config.param.WAP_URL");
                if (!StringUtils.isEmpty(wap_url)) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    HashMap<String, String> maps = new HashMap<>();
                    maps.put("id", detailInfo.getId());
                    wap_url = DomainUtils2.appendParams(wap_url, maps);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, wap_url);
                    startActivity(Intent.createChooser(sendIntent, "请选择"));
                }
            } else {
                playOrSubscribe();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_detail);
        // Without the "vodInfo" extra the activity finishes and returns before init, so no views
        // are wired and epgDomain and nodeId stay null.
        detailInfo = (VideoDetailInfo) getIntent().getSerializableExtra("vodInfo");
        if (detailInfo == null) {
            finish();
            return;
        }

        init();

        // The snapshot is taken after init, which is what later resumes compare against.
        epgDomain = ItvContext.getEpgDomain();
        nodeId = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
    }

    @Override
    public void onResume() {
        // finish() does not return early, so the history query and parental check below still run
        // on a screen that is closing.
        if (!epgDomain.equals(ItvContext.getEpgDomain()) || !nodeId.equals(ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID"))) {
            finish();
        }
        loadViewHistory(detailInfo);
        // The parental icon follows whatever AppPreferences holds for this item, re-read on each
        // resume.
        if (AppPreferences.getInstance(this).isParentalLocked(detailInfo)) {
            parentalImage.setVisibility(View.VISIBLE);
        } else {
            parentalImage.setVisibility(View.GONE);
        }
        super.onResume();
    }

    /**
     * Each episode click plays that episode with the confirm-continue tag; it does not change the
     * adapter's selected position.
     */
    public class DramaItemClickListener implements OnItemClickListener {
        public DramaItemClickListener() {
        }

        @Override
        public void onItemClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
            VideoDetailInfo detailInfo = (VideoDetailInfo) adapter.getItem(position);
            if (detailInfo != null) {
                startPlayerWithInfo(detailInfo, PlayContinueCallback.ContinueTag.SHOWCONFIMCONTINUE);
            }
        }
    }
}
