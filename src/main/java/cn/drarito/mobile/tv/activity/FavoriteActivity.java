/*
 * Shows the signed-in user's favorites in a RecyclerView, with a loading view, a retry view, an
 * empty-state text and an edit mode toggled from the title bar. onResume fetches the list on every
 * resume while logged in; otherwise it starts the login flow once, and a successful login runs the
 * same fetch. The fetch hides the loading view, may filter the result, and then builds a new
 * adapter or shows the empty state. The adapter receives handler and the edit bar, and handler
 * switches between the empty and non-empty screen states.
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

import content.ContentType;
import model.HistoryAction;
import constant.FavoriteType;
import core.app.client.main.login.LoginHelper;
import cn.drarito.mobile.tv.utils.DialogHelper;
import util.StringUtils;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.FavoriteRetrofitRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.adapter.FavoriteListAdapter;
import cn.drarito.mobile.tv.widget.DrawableDividerItemDecoration;

import handler.MessageHandler;

import java.util.ArrayList;
import java.util.List;

public class FavoriteActivity extends BaseActivity implements View.OnClickListener {
  public FavoriteListAdapter adapter;
  public View editBar;
  public List<VideoDetailInfo> favorites = new ArrayList<>();
  /**
   * Passed to FavoriteListAdapter: what 0 shows the empty text and leaves edit mode, while any
   * other code hides the text and shows the edit button.
   */
  public MessageHandler handler = new MessageHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                FavoriteActivity.this.noDataText.setVisibility(View.VISIBLE);
                FavoriteActivity.this.setEditMode(false);
            } else {
                FavoriteActivity.this.noDataText.setVisibility(View.GONE);
                FavoriteActivity.this.findViewById(R.id.title_edit).setVisibility(View.VISIBLE);
            }
            return false;
        }
    });
  public LinearLayout loadingLayout;
  /**
   * One-shot flag: without login, only the first onResume opens the login flow, and later resumes
   * leave the retry view to the user.
   */
  public boolean needsLoad = true;
  public RecyclerView recyclerView;
  public View retryView;
  public TextView noDataText;
  public TextView titleText;

  private void bindTitleClicks() {
    findViewById(R.id.title_back).setOnClickListener(this);
    findViewById(R.id.title_edit).setOnClickListener(this);
  }

  private void initViews() {
    this.recyclerView = findViewById(R.id.myfavorite_content_viewpager_list);
    this.titleText = findViewById(R.id.my_tv_title_txt);
    this.loadingLayout = findViewById(R.id.itv_loading);
    this.retryView = findViewById(R.id.myfavorite_content_viewpager_try);
    this.noDataText = findViewById(R.id.myfavorite_no_data);
    this.retryView.setOnClickListener(this);
    this.editBar = findViewById(R.id.editBar);
  }

  private void fetchFavorites() {
    // Both callbacks hide the loading view again.
    this.loadingLayout.setVisibility(View.VISIBLE);
    // Queries every favorite type in one request.
    FavoriteRetrofitRequest request = new FavoriteRetrofitRequest(HistoryAction.QUERY, FavoriteType.ALL,
            null);
    request.request(new IRequest.RequestCallback() {
      @Override
      public void failure(IRequest request2, Throwable ex) {
        FavoriteActivity.this.loadingLayout.setVisibility(View.GONE);
        FavoriteActivity.this.retryView.setVisibility(View.VISIBLE);
      }

      @Override
      public void success(IRequest request2) {
        FavoriteActivity.this.loadingLayout.setVisibility(View.GONE);
        FavoriteActivity.this.retryView.setVisibility(View.GONE);
        List<VideoDetailInfo> tempFavorites = ((FavoriteRetrofitRequest) request2).getFavList();
        if (!StringUtils.isEmptyList(tempFavorites)) {
          FavoriteActivity.this.noDataText.setVisibility(View.GONE);
          // An empty or "-1" root id drops VOD and LINK_VOD items; any other value keeps the list
          // as returned.
          String rootVodId = ItvContext.getParm("cn.drarito.api.config.parm.ROOT_VOD_ID");
          if (StringUtils.isEmptyText(rootVodId) ||
                  rootVodId.equals("-1")) {
            // 每次加载重新筛选，避免重复添加
            FavoriteActivity.this.favorites = new ArrayList<>();
            for (final VideoDetailInfo info : tempFavorites) {
              if (info.getType() != ContentType.VOD && info.getType() != ContentType.LINK_VOD) {
                FavoriteActivity.this.favorites.add(info);
              }
            }
          } else {
                FavoriteActivity.this.favorites = tempFavorites;
          }
                // Filtering can empty a non-empty result, so emptiness is checked again here.
                if (!StringUtils.isEmptyList(FavoriteActivity.this.favorites)) {
                    FavoriteActivity.this.adapter = new FavoriteListAdapter(R.layout.list_item,
                            FavoriteActivity.this.favorites, findViewById(R.id.editBar),
                            FavoriteActivity.this.handler);
                    // This runs on every successful fetch, so the divider is added only while none
                    // exists; otherwise dividers would stack.
                    if (FavoriteActivity.this.recyclerView.getItemDecorationCount() == 0)
                    FavoriteActivity.this.recyclerView
                            .addItemDecoration(new DrawableDividerItemDecoration(FavoriteActivity.this,
                                    LinearLayoutManager.VERTICAL, R.drawable.divider));
                    FavoriteActivity.this.recyclerView.setItemAnimator(null);
                    FavoriteActivity.this.recyclerView.setAdapter(FavoriteActivity.this.adapter);
                    FavoriteActivity.this.findViewById(R.id.title_edit).setVisibility(
                            FavoriteActivity.this.adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                } else {
                    FavoriteActivity.this.recyclerView.setAdapter(null);
                    FavoriteActivity.this.noDataText.setVisibility(View.VISIBLE);
                    FavoriteActivity.this.findViewById(R.id.title_edit).setVisibility(View.GONE);
                }
            } else {
          // Empty server result: detach any old adapter so stale rows disappear.
          FavoriteActivity.this.recyclerView.setAdapter(null);
          FavoriteActivity.this.noDataText.setVisibility(View.VISIBLE);

          FavoriteActivity.this.findViewById(R.id.title_edit).setVisibility(View.GONE);
            }
      }
    });
  }

  private void ensureLogin() {
    // Shown first, so the retry view stays available if login does not succeed.
    this.retryView.setVisibility(View.VISIBLE);
    onLoginRequired(new LoginHelper.LoginCallback() {
      @Override
      public void failure(Throwable cause) {
        DialogHelper.showErrorDialog(FavoriteActivity.this, cause.getMessage(),
                new DialogHelper.ConfirmListener() {
          @Override
          public void onConfirm(String value) {
            // Confirming the error dialog retries login; cancelling leaves the retry view shown.
            FavoriteActivity.this.ensureLogin();
          }

          @Override
          public void onCancel(String value) {
          }
        });
      }

      @Override
      public void success() {
        FavoriteActivity.this.fetchFavorites();
      }
    }, false);
  }

  private void setEditMode(boolean editMode) {
    ImageView editImage = findViewById(R.id.title_edit);
    // Icon and edit bar follow the adapter's mode before it changes: leaving edit mode shows the
    // edit icon and hides the bar, and entering it shows the cancel icon and the bar, as with the
    // title_edit toggle in onClick.
    if (this.adapter.isEditMode()) {
      editImage.setImageResource(R.drawable.btn_edit);
      this.editBar.setVisibility(View.GONE);
    } else {
      editImage.setImageResource(R.drawable.btn_cancel);
      this.editBar.setVisibility(View.VISIBLE);
    }
    this.adapter.setEditMode(editMode);
    // The edit button stays hidden while the list is empty.
    findViewById(R.id.title_edit).setVisibility(this.adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    if (id == R.id.title_back) {
      finish();
    } else if (id == R.id.myfavorite_content_viewpager_try) {
      // The retry view is hidden before retrying; the failure callback or ensureLogin shows it
      // again.
      this.retryView.setVisibility(View.GONE);
      if (ItvContext.isLogin()) {
        fetchFavorites();
      } else {
        ensureLogin();
      }
    } else if (id == R.id.title_edit) {
      // Editing requires login; without it, the login flow starts instead.
      if (ItvContext.isLogin()) {
        setEditMode(!this.adapter.isEditMode());
      } else {
        ensureLogin();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.myfavorite_layout);
    initViews();
    bindTitleClicks();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloaded on every resume while logged in, so the list matches the server each time the
    // screen returns.
    if (ItvContext.isLogin()) {
      fetchFavorites();
    } else if (this.needsLoad) {
      this.needsLoad = false;
      ensureLogin();
    }
  }
}
