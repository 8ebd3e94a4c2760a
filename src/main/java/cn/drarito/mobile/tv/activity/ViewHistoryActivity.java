/*
 * Shows the user's viewing history in a RecyclerView, reusing the favourites layout with a history
 * title. Each resume either reloads the history through ViewHistoryRetrofitRequest or, on the
 * first resume without a login, asks the user to log in. loadHistory filters the result, builds a
 * new ViewHistoryListAdapter and switches between the loading, retry and no-data views.
 * setEditMode keeps the title edit icon, the edit bar and the adapter's mode in step. The adapter
 * reports back through the shared handler, where message 0 shows the no-data text and leaves edit
 * mode.
 */
package cn.drarito.mobile.tv.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import util.StringUtils;
import content.ContentType;
import model.HistoryAction;
import model.HistoryType;
import cn.drarito.mobile.tv.utils.DialogHelper;
import core.app.client.main.login.LoginHelper;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.adapter.ViewHistoryListAdapter;
import cn.drarito.mobile.tv.widget.DrawableDividerItemDecoration;

import handler.MessageHandler;

import java.util.ArrayList;
import java.util.List;

public class ViewHistoryActivity extends BaseActivity implements View.OnClickListener {

    public RecyclerView recyclerView;// listView
    public TextView title_txt;// 标题title
    public LinearLayout loadingView;// itv_loading
    public View tryAgainView;
    public TextView noDataView;

    /**
     * Replaced rather than changed on each successful load, and the new adapter is built over
     * whichever list is current.
     */
    public List<ViewHistoryInfo> historyList = new ArrayList<>();
    public ViewHistoryListAdapter adapter;
    /**
     * Makes the login prompt appear by itself only on the first resume; later resumes without a
     * login leave the retry view for the user to tap.
     */
    public boolean firstResume = true;

    /**
     * Receives messages from the list adapter, which is given this handler when it is built; what
     * 0 switches the screen to its empty state.
     */
    public MessageHandler handler = new MessageHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    noDataView.setVisibility(View.VISIBLE);
                    setEditMode(false);
                    break;
            }
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myfavorite_layout);
        initViews();
        bindListeners();
    }

    private void bindListeners() {
        findViewById(R.id.title_back).setVisibility(View.VISIBLE);
        findViewById(R.id.title_back).setOnClickListener(this);
        findViewById(R.id.title_edit).setOnClickListener(this);
        tryAgainView.setOnClickListener(this);
    }

    private void initViews() {
        recyclerView = findViewById(R.id.myfavorite_content_viewpager_list);
        title_txt = findViewById(R.id.my_tv_title_txt);
        loadingView = findViewById(R.id.itv_loading);
        tryAgainView = findViewById(R.id.myfavorite_content_viewpager_try);
        noDataView = findViewById(R.id.myfavorite_no_data);
        title_txt.setText(getString(R.string.title_viewhistory));
    }

    @Override
    public void onResume() {
        super.onResume();
        // History is queried again on every resume while logged in, so changes made on other
        // screens show when the user comes back.
        if (ItvContext.isLogin()) {
            loadHistory();
        } else {
            if (firstResume) {
                firstResume = false;
                requestLogin();
            }
        }
    }

    private void loadHistory() {
        loadingView.setVisibility(View.VISIBLE);
        // Queries every history type; the loading view stays visible until the success or failure
        // callback hides it.
        ViewHistoryRetrofitRequest request = new ViewHistoryRetrofitRequest(HistoryAction.QUERY, HistoryType.ALL, null, 0);
        request.request(new IRequest.RequestCallback() {
            @Override
            public void success(IRequest request) {
                loadingView.setVisibility(View.GONE);
                tryAgainView.setVisibility(View.GONE);
                List<ViewHistoryInfo> viewHistoryList = ((ViewHistoryRetrofitRequest) request).getHistoryList();
                // An empty result takes the else branch below, which shows the no-data text,
                // detaches the adapter and hides the edit button.
                if (!StringUtils.isEmpty(viewHistoryList)) {
                    noDataView.setVisibility(View.GONE);
                    // Example: if the parameter is empty or "-1" and the response holds three
                    // channels and two VOD items, only the three channels are kept.
                    String rootVodId = ItvContext.getParm("cn.drarito.api.config.parm.ROOT_VOD_ID");
                    if (StringUtils.isEmpty(rootVodId) || rootVodId.equals("-1")) {
                        // 如果未配置根条目ID，则过滤掉点播VOD
                        historyList = new ArrayList<>();
                        for (ViewHistoryInfo h : viewHistoryList) {
                            if (h.getType() != ContentType.VOD && h.getType() != ContentType.LINK_VOD) {
                                historyList.add(h);
                            }
                        }
                    } else {
                        historyList = viewHistoryList;
                    }

                    // Filtering can leave nothing even when the server returned entries, so the
                    // list is checked for emptiness a second time.
                    if (!StringUtils.isEmpty(historyList)) {
                        // Edit mode is left on the old adapter before it is replaced, so the title
                        // icon and edit bar are reset while the old adapter's mode can still be
                        // read.
                        if (adapter != null && adapter.isEditMode()) setEditMode(false);
                        adapter = new ViewHistoryListAdapter(R.layout.history_list_item_new, historyList, findViewById(R.id.editBar), handler);
                        // The divider is added only on the first load; adding it on every reload
                        // would stack one decoration per reload.
                        if (recyclerView.getItemDecorationCount() == 0)
                        recyclerView.addItemDecoration(new DrawableDividerItemDecoration(ViewHistoryActivity.this,
                                LinearLayoutManager.VERTICAL, R.drawable.divider));
                        // 屏蔽刷新item闪动的问题
                        recyclerView.setItemAnimator(null);
                        recyclerView.setAdapter(adapter);
                        // The edit button appears only when there is at least one row to edit.
                        findViewById(R.id.title_edit).setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                    } else {
                        noDataView.setVisibility(View.VISIBLE);
                        recyclerView.setAdapter(null);
                        findViewById(R.id.title_edit).setVisibility(View.GONE);
                    }
                } else {
                    noDataView.setVisibility(View.VISIBLE);
                    recyclerView.setAdapter(null);
                    findViewById(R.id.title_edit).setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(IRequest request, Throwable t) {
                // On failure the previous list and adapter stay in place; only the retry view is
                // shown.
                loadingView.setVisibility(View.GONE);
                tryAgainView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void requestLogin() {
        // The retry view is shown first, so the user still has a way back into the login flow if
        // the prompt is dismissed.
        tryAgainView.setVisibility(View.VISIBLE);
        onLoginRequired(new LoginHelper.LoginCallback() {
            @Override
            public void success() {
                loadHistory();
            }

            @Override
            public void failure(Throwable t) {
                // Confirming the error dialog starts requestLogin again, so the user can retry
                // until login succeeds; cancelling leaves the retry view showing.
                DialogHelper.showConfirmDialog(ViewHistoryActivity.this, t.getMessage(), new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm(String result) {
                        requestLogin();
                    }

                    @Override
                    public void onCancel(String result) {

                    }
                });
            }
        }, false);
    }

    @Override
    public void onClick(View v) {
        // Retry checks login again because the same view is shown both for load failures and for a
        // missing login.
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.myfavorite_content_viewpager_try:
                tryAgainView.setVisibility(View.GONE);
                if (ItvContext.isLogin()) {
                    loadHistory();
                } else {
                    requestLogin();
                }
                break;
            case R.id.title_edit:
                if (ItvContext.isLogin()) {
                    // Toggling reads the mode of the adapter built by an earlier successful load.
                    setEditMode(!adapter.isEditMode());
                } else {
                    requestLogin();
                }
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Placing the slide-out animation in finish applies it to every close that goes through
        // finish, not only the title back button.
        overridePendingTransition(R.anim.sliding_right_in, R.anim.sliding_right_out);
    }

    /**
     * 设置编辑模式，负责处理布局的展示、隐藏以及数据编辑模式的设置
     */
    private void setEditMode(boolean editMode) {
        ImageView editImage = findViewById(R.id.title_edit);
        // The icon and edit bar follow the adapter's mode before the change: leaving edit mode
        // shows the edit icon and hides the bar, while entering it shows the cancel icon and the
        // bar.
        if (adapter.isEditMode()) {
            editImage.setImageResource(R.drawable.btn_edit);
            findViewById(R.id.editBar).setVisibility(View.GONE);
        } else {
            editImage.setImageResource(R.drawable.btn_cancel);
            findViewById(R.id.editBar).setVisibility(View.VISIBLE);
        }
        adapter.setEditMode(editMode);
        // Hides the edit button once the adapter has no rows left, for example after every row has
        // been deleted.
        findViewById(R.id.title_edit).setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
    }

}
