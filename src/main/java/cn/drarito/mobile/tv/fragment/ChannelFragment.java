/*
 * Shows live-channel groups as a scrollable strip of radio tabs above a ViewPager2. onCreateView
 * wires the views, then loads either the root live group or an id path taken from the
 * "Live_Column" argument. groupCallback rebuilds one tab per child group and picks the starting
 * tab. Each button's id is its index in groups, so a checked id, a pager position and a list index
 * are interchangeable. Tab checks and page changes drive each other and record the chosen group in
 * AppConfig.currentGroupId. Checking the configured favourite channel while logged out starts the
 * login flow.
 */
package cn.drarito.mobile.tv.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager2.widget.ViewPager2;

import util.StringUtils;
import config.AppConfig;
import cn.drarito.mobile.tv.utils.DialogHelper;
import core.app.client.main.login.LoginHelper;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.dao.GroupDAO;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.adapter.ChannelPagerAdapter;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import handler.MessageHandler;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ChannelFragment extends MainFragment implements
        RadioGroup.OnCheckedChangeListener {
    private ViewPager2 pager;
    private RadioGroup group;
    private HorizontalScrollView horizontalScroll;

    /**
     * Child groups from the last successful load, indexed the same way as the tab ids and pager
     * pages.
     */
    private List<GroupInfo> groups;
    /**
     * Remaining ids from the "Live_Column" path; only the head is ever matched, after which the
     * list is dropped.
     */
    private LinkedList<String> pendingIds;
    /**
     * Tab index of the favourite channel, or -1 until a load finds it.
     */
    private int loveIndex = -1;

    private ItvLoadingView loading;
    private MessageHandler handler;

    /**
     * Set in onCreateView so that only the first tab check afterwards is tested for the
     * favourite-channel login.
     */
    private boolean checkPending = false;

    private final ICallback groupCallback = new ICallback.AbsCallback() {

        @Override
        public void start() {
            // Clearing the adapter empties the pager while the new group loads.
            loading.setVisibility(View.VISIBLE);
            horizontalScroll.setVisibility(View.GONE);
            pager.setAdapter(null);
        }

        @Override
        public void success(Object t) {

            // Ignored if the fragment has lost its activity or the result is null; end() still
            // hides the loading view.
            if (getActivity() == null || t == null)
                return;

            GroupInfo currentGroup = (GroupInfo) t;

            groups = currentGroup.getChildList();

            if (groups == null || groups.size() <= 0) {
                showReloadView();
                return;
            }

            horizontalScroll.setVisibility(View.VISIBLE);
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Removes tabs from an earlier load so that ids and indexes match the new list.
            group.removeAllViews();

            int index = 0;
            int defaultCheckIndex = 0;
            for (GroupInfo groupItem : groups) {
                RadioButton button = (RadioButton) inflater.inflate(R.layout.radio_button, null);
                // The id equals the list index, which onCheckedChanged relies on for
                // pager.setCurrentItem and groups.get.
                button.setId(index);
                // For "A|B|C", A was loaded and pendingIds holds [B, C], so the child with id B is
                // selected; clearing the list means C is never used and later reloads fall back to
                // currentGroupId.
                if (pendingIds != null && !pendingIds.isEmpty() && groupItem.getId().equals(pendingIds.get(0))) {
                    Logger.debugOnly("devuser" , "pop id =" + groupItem.getId() + ",name=" + groupItem.getName());
                    button.setChecked(true);
                    pendingIds.clear();
                    pendingIds = null;
                    defaultCheckIndex = index;
                } else if (AppConfig.currentGroupId.equals(groupItem.getId())) {
                    button.setChecked(true);
                    defaultCheckIndex = index;
                }
                // Pads the name with spaces on both sides to widen the tab.
                button.setText("    " + groupItem.getName() + "    ");
                if (groupItem.getId().equals(ItvContext.getParm("cn.drarito.api.config.parm.LOVE_CHANNEL_ID"))) {
                    loveIndex = index;
                    // Checking this tab while logged out starts loadRootGroups, which goes through
                    // requireLogin.
                    button.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked && !ItvContext.isLogin()) {
                            loadRootGroups();
                        }
                    });
                }

                group.addView(button, index);
                index++;
            }

            pager.setAdapter(new ChannelPagerAdapter(R.layout.channel_list, groups));
            // group.check fires onCheckedChanged, which sets the pager again and records
            // currentGroupId for the default tab.
            pager.setCurrentItem(defaultCheckIndex);
            group.check(defaultCheckIndex);
        }

        @Override
        public void end() {
            loading.setVisibility(View.GONE);
        }

        @Override
        public void failure(Throwable t) {
            showReloadView();
        }

    };

    /**
     * Asks for login without closing the host (needClose false); on success it reloads the root
     * live group through the same callback.
     */
    private void loadRootGroups() {

        requireLogin(new LoginHelper.LoginCallback() {
            @Override
            public void success() {
                GroupDAO.load(ItvContext.getParm("cn.drarito.api.config.parm.ROOT_LIVE_ID"), groupCallback);
            }

            @Override
            public void failure(Throwable t) {
                DialogHelper.showErrorDialog(getActivity(), t.getMessage(), new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm(String info) {
                        // Confirming the error dialog retries the whole login-and-load sequence;
                        // cancelling does nothing.
                        ChannelFragment.this.loadRootGroups();
                    }

                    @Override
                    public void onCancel(String info) {

                    }
                });
            }
        }, false);
    }

    private void loadGroupsFromArguments() {
        String groupId = "";
        if (getArguments() != null) {
            String columnIdsStr = getArguments().getString("Live_Column");
            if (!StringUtils.isEmpty(columnIdsStr)) {
                // Ids are separated by '|'. A value made only of separators splits into no ids,
                // which leads to the root-group fallback below.
                String[] ids = columnIdsStr.split("\\|");
                // the first id is loaded, the remaining ones select a child group
                pendingIds = new LinkedList<>();
                pendingIds.addAll(Arrays.asList(ids));
                if (pendingIds.size() > 0) {
                    groupId = pendingIds.pop();
                } else {
                    groupId = ItvContext.getParm("cn.drarito.api.config.parm.ROOT_LIVE_ID");
                }
            } else {
                groupId = ItvContext.getParm("cn.drarito.api.config.parm.ROOT_LIVE_ID");
            }

        } else {
            groupId = ItvContext.getParm("cn.drarito.api.config.parm.ROOT_LIVE_ID");
        }

        // An empty id, whether from no configured root or an empty first path element, shows the
        // reload view instead of loading.
        if (StringUtils.isEmpty(groupId)) {
            showReloadView();
        } else {
            GroupDAO.load(groupId, groupCallback);
        }
    }

    /**
     * Always reloads the root live group and ignores any "Live_Column" path.
     */
    @Override
    public void loadData() {
        GroupDAO.load(ItvContext.getParm("cn.drarito.api.config.parm.ROOT_LIVE_ID"), groupCallback);
    }

    @Override
    public void onLoadError() {
        showReloadView();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Valid because each tab id is the page index.
        pager.setCurrentItem(checkedId);

        // Consumed on the first check after onCreateView, whether or not that tab is the favourite
        // one.
        if (checkPending) {
            if (checkedId == loveIndex) {
                if (!ItvContext.isLogin()) {
                    //打开登录页面
                    loadRootGroups();
                }
            }
            checkPending = false;
        }

        // Assumes groups still matches the tabs; checkedId indexes it directly.
        AppConfig.currentGroupId = groups.get(checkedId).getId();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.channel, container, false);
        pager = root.findViewById(R.id.pager);
        group = root.findViewById(R.id.group);
        horizontalScroll = root.findViewById(R.id.horizontial_scroll);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                group.check(position);
                // The tag holds the latest position so that the posted task scrolls to the most
                // recent selection.
                group.setTag(position);

                // scroll the tab strip so the selected tab is visible
                handler.postTask(() -> {
                    // Runs after the current layout pass, so getX and getWidth reflect the tab's
                    // placement.
                    View view = group.getChildAt((Integer) group.getTag());
                    if (view != null) {
                        // Widens the tab's bounds by 100 px on each side with a fixed height of
                        // 90, so neighbouring tabs show too.
                        Rect rect = new Rect((int) view.getX() - 100, 0,
                                (int) view.getX() + view.getWidth() + 100, 90);
                        horizontalScroll.requestChildRectangleOnScreen(group, rect, false);
                    }
                });
            }
        });

        group.setOnCheckedChangeListener(this);

        loading = root.findViewById(R.id.loading);

        bindReloadButton(root);

        // Set before loading so that the first check event from the load is inspected.
        checkPending = true;

        // Created before loading starts, because page selections post their scroll task through
        // it.
        handler = new MessageHandler(Looper.getMainLooper());

        loadGroupsFromArguments();

        return root;
    }

}
