/*
 * Builds the library screen, made of a fixed menu and two horizontal video rows. The menu opens
 * the favorites, view history and download screens. The first row holds videos taken from the
 * user's view history. The second holds the videos of a channel group whose id comes from a
 * configured parameter. Both rows start hidden and appear only when their asynchronous load
 * returns at least one usable video. onCreateView inflates the layout and calls initViews, which
 * wires the menu, looks up both rows and then calls loadContent; loadData, used by the parent's
 * retry path, calls loadContent again.
 */
package cn.drarito.mobile.tv.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import model.HistoryType;
import model.HistoryAction;
import content.ContentType;
import common.app.core.mobile.adapter.model.MenuItem;
import common.app.core.mobile.adapter.MenuAdapter;
import callback.PlayContinueCallback;
import util.StringUtils;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioListDAO;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.DownloadListActivity;
import cn.drarito.mobile.tv.activity.FavoriteActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.ViewHistoryActivity;
import cn.drarito.mobile.tv.adapter.HomeDataAdapter;

import java.util.ArrayList;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

/**
 * Serves as the result callback for the history request and as the click listener for both video
 * row adapters.
 */
public class LibraryFragment extends MainFragment implements IRequest.RequestCallback,
        HomeDataAdapter.ItemClickListener {

    /**
     * Container (title plus list) for the continue-watching row; it stays hidden until the history
     * request succeeds with at least one playable item.
     */
    public View continueWatchingView;
    public RecyclerView continueWatchingList;
    /**
     * Container for the lately-viewed channel row; it stays hidden until the group load returns a
     * non-empty list.
     */
    public View latelyChannelView;
    public RecyclerView latelyChannelList;

    /**
     * Assigned from the hosting activity in initViews and used for the intents, adapters and
     * layout managers, so it must be set before buildMenuItems runs.
     */
    public Context context;

    /**
     * Every entry has type 1, which the menu click handler in initViews requires before it
     * launches the entry's intent; the order of the entries here is their display order.
     */
    private List<MenuItem> buildMenuItems() {
        List<MenuItem> mList = new ArrayList<>();

        MenuItem item = new MenuItem();
        item.type = 1;
        item.titleRes = R.string.main_tab_myfav;
        item.iconRes = R.drawable.mytv_fav;
        item.intent = new Intent(context, FavoriteActivity.class);
        mList.add(item);

        item = new MenuItem();
        item.type = 1;
        item.titleRes = R.string.title_viewhistory;
        item.iconRes = R.drawable.mytv_viewhistory;
        item.intent = new Intent(context, ViewHistoryActivity.class);
        mList.add(item);

        item = new MenuItem();
        item.type = 1;
        item.titleRes = R.string.title_download;
        item.iconRes = R.drawable.mytv_download;
        item.intent = new Intent(context, DownloadListActivity.class);
        mList.add(item);

        return mList;
    }

    /**
     * Opens the player with the video and a tag asking it to confirm before continuing playback; a
     * null video does nothing.
     */
    private void playVideo(VideoDetailInfo video) {
        if (video != null) {
            Intent intent = new Intent(activity, PlayerActivity.class);
            intent.putExtra("PARM_VEDIO", video);
            intent.putExtra("continueTag", PlayContinueCallback.ContinueTag.SHOWCONFIMCONTINUE);
            startActivity(intent);
        }
    }

    @Override
    public void loadData() {
        loadContent();
    }

    public void loadContent() {
        // Queries history of every type; the result comes back through this fragment's success or
        // failure methods.
        ViewHistoryRetrofitRequest request = new ViewHistoryRetrofitRequest(HistoryAction.QUERY, HistoryType.ALL, null, 0);
        request.request(this);

        // The group id is read from a configured parameter, and the loader hands back the list as
        // a plain Object, hence the unchecked cast below.
        GroupInfo group = new GroupInfo();
        group.setId(ItvContext.getParm("cn.drarito.api.config.parm.LOVE_CHANNEL_ID"));
        VedioListDAO.load(group, new ICallback.AbsCallback() {
            @Override
            public void success(Object obj) {
                List<VideoBaseInfo> vedioList = (List<VideoBaseInfo>) obj;
                // A null or empty result leaves the lately-viewed row hidden.
                if (vedioList != null && vedioList.isEmpty() == false) {
                    HomeDataAdapter adapter = new HomeDataAdapter(activity, vedioList);
                    latelyChannelList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                    OverScrollDecoratorHelper.setUpOverScroll(latelyChannelList, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);
                    latelyChannelList.setAdapter(adapter);
                    // Clicks on this row go to onItemClick, which plays only VideoDetailInfo
                    // items.
                    adapter.setOnItemClickListener(LibraryFragment.this);
                    latelyChannelView.setVisibility(View.VISIBLE);
                    latelyChannelList.setVisibility(View.VISIBLE);
                }
            }
        });

        buildMenuItems();
    }

    public void initViews(View view) {
        // This must come before buildMenuItems below, since each menu Intent is built with
        // context; activity itself is set in onAttach, which runs before onCreateView.
        context = activity;

        ListView lst = view.findViewById(R.id.library_list);

        MenuAdapter adapter = new MenuAdapter(context, buildMenuItems());
        lst.setAdapter(adapter);
        lst.setOnItemClickListener((parent, itemView, position, id) -> {
            // The row's MenuItem is read from the view tag set by the adapter; only type 1 items
            // that have an intent launch, followed by a slide-left transition.
            MenuItem item = (MenuItem) itemView.getTag();
            if (item.type == 1 && item.intent != null) {
                startActivity(item.intent);
                activity.overridePendingTransition(R.anim.sliding_left_in, R.anim.sliding_left_out);
            }
        });

        continueWatchingView = view.findViewById(R.id.continue_watching);
        TextView title = continueWatchingView.findViewById(R.id.library_group_name);
        title.setText(R.string.continue_watching);
        continueWatchingList = continueWatchingView.findViewById(R.id.library_group_list);
        // Both rows start hidden, so an empty or failed load shows nothing; the success callbacks
        // make them visible.
        continueWatchingView.setVisibility(View.GONE);

        latelyChannelView = view.findViewById(R.id.lately_channel);
        title = latelyChannelView.findViewById(R.id.library_group_name);
        title.setText(R.string.lately_viewed_channel);
        latelyChannelList = latelyChannelView.findViewById(R.id.library_group_list);
        latelyChannelView.setVisibility(View.GONE);


        // Loading starts only after both row views are looked up, because both callbacks write
        // into them.
        loadContent();


    }

    @Override
    public void onLoadError() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.library_layout, container, false);
        initViews(root);
        return root;
    }

    @Override
    public void success(IRequest request) {
        // The cast relies on this fragment being registered only on a ViewHistoryRetrofitRequest,
        // as loadContent does.
        List<ViewHistoryInfo> historyList = ((ViewHistoryRetrofitRequest) request).getHistoryList();
        if (StringUtils.isNullOrEmpty(historyList) == false) {
            List<VideoBaseInfo> vedioList = new ArrayList<>();
            for (ViewHistoryInfo info : historyList) {
                VideoBaseInfo video = info.getVideoInfo();
                // Only VOD and LINK_VOD entries are kept. For example, a history of two VOD items
                // and one item of another type gives a row of two, and if none remain the row
                // stays hidden.
                if (video.getType() == ContentType.VOD || video.getType() == ContentType.LINK_VOD)
                    vedioList.add(video);
            }

            if (vedioList.size() > 0) {
                HomeDataAdapter adapter = new HomeDataAdapter(activity, vedioList);
                continueWatchingList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                OverScrollDecoratorHelper.setUpOverScroll(continueWatchingList, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);
                continueWatchingList.setAdapter(adapter);
                adapter.setOnItemClickListener(this);
                continueWatchingView.setVisibility(View.VISIBLE);
                continueWatchingList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void failure(IRequest request, Throwable t) {
    }

    @Override
    public void onItemClick(@NonNull VideoBaseInfo item) {
        // Items that are only VideoBaseInfo are ignored, because playVideo needs the detailed type
        // to hand to the player.
        if (item instanceof VideoDetailInfo)
            playVideo((VideoDetailInfo) item);
    }
}
