/*
 * Browses video-on-demand groups in one of two modes, chosen by the VOD_ENTRY config value. In
 * entry mode, loadGroups fetches one group (from the "Vod_Column" argument path or the config) and
 * shows its children as radio tabs kept in step with a ViewPager2. Otherwise browsing starts at
 * ROOT_VOD_ID, showing children in a list (three-level setup) or a grid (two-level setup). Item
 * clicks drill down through GroupItemClickListener until tabs and pager are shown. The static
 * currentLevel counts down from vodLevel to 1 as the user goes deeper, and handleBackPress climbs
 * back up. refreshTitleText labels each state, and AppConfig.lastGroupId/lastCategoryId keep the
 * last selection between loads.
 */
package cn.drarito.mobile.tv.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import util.DomainUtils2;
import config.AppConfig;
import cn.drarito.mobile.tv.adapter.GroupListAdapter;
import cn.drarito.mobile.tv.adapter.GroupGridAdapter;
import util.StringUtils;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.dao.GroupDAO;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.SearchActivity;
import cn.drarito.mobile.tv.activity.WebFrameActivity;
import cn.drarito.mobile.tv.adapter.VODPagerAdapter;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class VODFragment extends MainFragment implements
        RadioGroup.OnCheckedChangeListener {

    /**
     * Depth values: currentLevel starts at vodLevel and reaches 1 when the tab/pager page is
     * showing, so in a three-level setup it goes 3 (list) → 2 (grid) → 1 (pager).
     */
    public static final int LEVEL_TWO = 2;

    public static final int LEVEL_THREE = 3;

    public RadioGroup categoryGroup;

    public ListView listView;

    public GridView gridView;

    public ViewPager2 pager;

    public HorizontalScrollView scrollView;

    public List<GroupInfo> groupList;

    public TextView titleText;

    public ItvLoadingView loadingView;

    public Context context = null;

    public Button classificationButton;

    /**
     * Remaining column ids from the "Vod_Column" argument. After the first id is popped, the head
     * is the tab to preselect. It is set to null once used, so later loads fall back to the last
     * chosen category.
     */
    public LinkedList<String> columnStack;

    public String firstLevelName = "";
    public String secondLevelName = "";
    /**
     * Both fields are static, so every instance shares them. onCreateView rereads vodLevel from
     * config and resets currentLevel to it, so each new view starts at the top level.
     */
    public static int vodLevel = LEVEL_TWO; // second level default, config by platform
    public static int currentLevel = LEVEL_TWO;
    public Animation fadeInAnimation;
    public Animation fadeOutAnimation;

    public VODFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.vod, container, false);
        context = getActivity();
        initViews(root);

        // A missing config value gives LEVEL_TWO, so the grid-only two-level flow is the default.
        vodLevel = ItvContext.getParmInt("cn.drarito.api.config.parm.VOD_LEVEL",LEVEL_TWO);
        Log.d("nova","vodLevel="+vodLevel);
        currentLevel = vodLevel;
        loadGroups();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews(View root) {
        categoryGroup = root.findViewById(R.id.group);
        categoryGroup.setOnCheckedChangeListener(this);

        pager = root.findViewById(R.id.pager);

        listView = root.findViewById(R.id.list_view_second_level);
        gridView = root.findViewById(R.id.gridViewVodSecondLevel);


        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Log.d("nova", "onPageSelected");
                // Radio button ids equal their index (see loadGroups), so checking the id equal to
                // the page position selects the matching tab. That fires onCheckedChanged, which
                // sets the pager to the page it is already on.
                categoryGroup.check(position);
                //getChildAt需要用int。这里直接存在RadioGroup的tag上
                categoryGroup.setTag(position);
                // scroll the checked tab into view
                Handler handler = new Handler(VODFragment.this.context.getMainLooper());
                // The scroll is posted so it runs after the check has been applied and laid out.
                // The tag read back inside the runnable is the latest selected position.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        View view = categoryGroup.getChildAt((int)categoryGroup.getTag());
                        if (view != null) {
                            // Asks for the tab plus 100 px on each side, 90 px tall, to be
                            // visible. For a tab at x=400, width 120, that is the range 300..620,
                            // so neighbouring tabs stay partly in view.
                            Rect rect = new Rect((int)view.getX() - 100,0,(int) view.getX() + view.getWidth() +100,90);
                            VODFragment.this.scrollView.requestChildRectangleOnScreen(VODFragment.this.categoryGroup,rect,false);
                        }
                    }

                });

            }
        });
        scrollView = root
                .findViewById(R.id.horizontial_scroll);
        titleText = root.findViewById(R.id.titleText);

        classificationButton = root.findViewById(R.id.root_classification);
        // This button is the "up" control. It reuses handleBackPress, so it climbs one level just
        // like the back key, and does nothing in entry mode.
        classificationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                handleBackPress();

            }
        });
        classificationButton.setVisibility(View.INVISIBLE);


        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        // 给动画添加监听器
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        ImageView searchBtn = root.findViewById(R.id.btn_search);
        // If SEARCH_URL is configured and passes the URL check, search opens in WebFrameActivity
        // with action 9. Otherwise the built-in SearchActivity is opened.
        searchBtn.setOnClickListener(v -> {
            String searchPara = ItvContext.getParm("cn.drarito.api.config.param.SEARCH_URL");
            Intent intent;
            if(!StringUtils.isEmpty(searchPara) && DomainUtils2.isValidUrl(searchPara)) {
                intent = new Intent(context, WebFrameActivity.class);
                intent.putExtra("action", 9);
            }else {
                intent = new Intent(context,SearchActivity.class);
            }
            startActivity(intent);
        });
        loadingView = root.findViewById(R.id.loading);

        // Wires the shared reload button in the parent class. Its retry path calls loadData, which
        // calls loadGroups again.
        bindReloadButton(root);


    }

    private void loadGroups() {
        // Any positive VOD_ENTRY switches to entry mode: one fixed group is shown as tabs, with no
        // list/grid browsing and no back navigation (see handleBackPress).
        if ( ItvContext.getParmInt("cn.drarito.api.config.parm.VOD_ENTRY",0) > 0){
            String groupId;
            if ( getArguments() != null){
                String columParm = getArguments().getString("Vod_Column");
                 if ( !StringUtils.isEmpty(columParm)){
                     // The column path is split on '|'. For "A|B", group A is loaded and B stays
                     // at the head of columnStack, so the tab with id B is preselected in success.
                     // An empty or missing argument, or a split that yields nothing, falls back to
                     // the VOD_ENTRY group id.
                     String[] columns = columParm.split("\\|");
                     columnStack = new LinkedList<>(Arrays.asList(columns));
                     if ( columnStack.size() > 0){
                         groupId = columnStack.pop();
                     }else {
                         groupId = ItvContext.getParm("cn.drarito.api.config.parm.VOD_ENTRY");
                     }
                 }else {
                     groupId = ItvContext.getParm("cn.drarito.api.config.parm.VOD_ENTRY");
                 }
            }else {
                groupId = ItvContext.getParm("cn.drarito.api.config.parm.VOD_ENTRY");
            }
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
            classificationButton.setVisibility(View.GONE);

             GroupDAO.load(groupId, new ICallback.AbsCallback() {
                @Override
                public void success(Object object) {
                    super.success(object);
                    GroupInfo groupInfo = (GroupInfo) object;
                    scrollView.setVisibility(View.VISIBLE);
                    groupList = groupInfo.getChildList();
                    LayoutInflater inflater = LayoutInflater.from(context);
                    // The checked-change listener is detached while buttons are added. Adding a
                    // checked RadioButton makes the group switch its selection, which would
                    // otherwise move the pager before its adapter exists and overwrite
                    // lastCategoryId with the first tab's id, so the remembered category could
                    // never match.
                    categoryGroup.setOnCheckedChangeListener(null);
                    int activeIndex = 0;
                    int index = 0;
                    for (GroupInfo categoryInfo : groupList) {
                        RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.radio_button, null);
                        // Index 0 is always checked first, and a later match checks again. The
                        // RadioGroup keeps only the last checked button, and activeIndex follows
                        // it. For four tabs where tab 2 matches, the result is tab 2 checked and
                        // activeIndex = 2. A columnStack match is used once, then the stack is
                        // dropped.
                        if ( columnStack != null && !columnStack.isEmpty() && categoryInfo.getId().equals( columnStack.get(0)) ) {
                            Logger.debugOnly("ariel","vod pop id ="+categoryInfo.getId()+",name="+categoryInfo.getName());
                            radioButton.setChecked(true);
                            activeIndex = index;
                            columnStack.clear();
                            columnStack = null;
                        } else if ( AppConfig.lastCategoryId.equals(categoryInfo.getId()) || index == 0) {
                            radioButton.setChecked(true);
                            activeIndex = index;
                        }
                        // The id is the list index, so onCheckedChanged can use checkedId directly
                        // as both the pager position and the groupList index.
                        radioButton.setId(index);
                        radioButton.setText("    " + categoryInfo.getName() + "    ");
                        categoryGroup.addView(radioButton, index);
                        index++;
                    }



                    // scroll the tabs back to the start
                    Rect rect = new Rect(0,0,1,90);
                    scrollView.requestChildRectangleOnScreen(categoryGroup,rect,false);



                    pager.setAdapter(new VODPagerAdapter(R.layout.channel_list,groupList));

                    // The listener is re-attached only after the adapter is set, then the pager is
                    // moved to the preselected tab. Page selection then drives the tab check and
                    // scroll as above.
                    categoryGroup.setOnCheckedChangeListener(VODFragment.this);
                    pager.setCurrentItem(activeIndex);
                    // Entry mode always sits at level 1, the pager level. isAdded guards
                    // getResources, because this callback may arrive after the fragment has been
                    // detached.
                    currentLevel = 1;
                    if (isAdded())
                        titleText.setText(getResources().getString(R.string.main_tab_vod));
                }

                @Override
                public void failure(Throwable t) {
                    super.failure(t);
                    showReloadView();
                    loadingView.setVisibility(View.GONE);
                }

                @Override
                public void start(){
                    super.start();
                    loadingView.setVisibility(View.VISIBLE);
                }
                 @Override
                 public void end() {
                     super.end();
                     loadingView.setVisibility(View.GONE);
                 }
             });
        }else {
            // at the category level of a three-level layout the last chosen group is looked up
            String groupId = ( vodLevel == LEVEL_THREE && currentLevel == 1)
                    ? AppConfig.lastGroupId : ItvContext.getParm("cn.drarito.api.config.parm.ROOT_VOD_ID");
            GroupDAO.load(groupId, new ICallback.AbsCallback() {
                @Override
                public void success(Object object) {
                    List<GroupInfo> list = ((GroupInfo) object).getChildList();
                    if (list != null && list.size() > 0) {
                        scrollView.setVisibility(View.VISIBLE);
                        if (list != null && list.size() > 0) {
                            // The three-level setup shows its top level as a list. The two-level
                            // setup shows the root's children directly as a grid. Either way, item
                            // clicks go to GroupItemClickListener.
                            if ( vodLevel == LEVEL_THREE ) {
                                GroupListAdapter adapter = new GroupListAdapter(context, list);
                                listView.setAdapter(adapter);
                                listView.setOnItemClickListener( new GroupItemClickListener());
                                listView.setVisibility(View.VISIBLE);
                                gridView.setVisibility(View.GONE);
                            } else {
                                GroupGridAdapter adapter = new GroupGridAdapter(context, list);
                                gridView.setAdapter(adapter);
                                gridView.setOnItemClickListener( new GroupItemClickListener());
                                listView.setVisibility(View.GONE);
                                gridView.setVisibility(View.VISIBLE);
                            }
                            for (GroupInfo info : list) {
                                if (AppConfig.lastGroupId.equals(info.getId())) {
                                    break;
                                }
                            }
                        }
                        return;
                    }
                    // An empty or missing child list is treated like a failed load, and the reload
                    // view is shown.
                    showReloadView();
                }

                @Override
                public void failure(Throwable t) {
                    showReloadView();
                    loadingView.setVisibility(View.GONE);
                }

                @Override
                public void start(){
                    loadingView.setVisibility(View.VISIBLE);
                }

                @Override
                public void end() {
                    loadingView.setVisibility(View.GONE);
                }
            });
        }
    }

    private void refreshTitleText() {
        // Title by state: at the top of either setup it is the VOD tab name; at level 2 of a
        // three-level setup it is the chosen first-level name; on the pager it is "first-second"
        // in a three-level setup and just the second-level name in a two-level setup.
        if (currentLevel == LEVEL_THREE && vodLevel == LEVEL_THREE) {
            titleText.setText(getResources().getString(R.string.main_tab_vod));
        }else if ( vodLevel == LEVEL_THREE && currentLevel == LEVEL_TWO ){
            titleText.setText(firstLevelName );
        }else if ( vodLevel == LEVEL_THREE && currentLevel == 1 ){
            titleText.setText(firstLevelName + "-" + secondLevelName);
        }else if ( vodLevel == LEVEL_TWO && currentLevel == LEVEL_TWO ){
            titleText.setText(getResources().getString(R.string.main_tab_vod));
        }else if ( vodLevel == LEVEL_TWO && currentLevel == 1 ){
            titleText.setText( secondLevelName);
        }
    }

    @Override
    public void loadData() {
        loadGroups();
    }

    @Override
    public void onLoadError() {
        showReloadView();
    }

    /**
     * Returns true when the back step was handled here, so the caller should not act further. It
     * returns false in entry mode, at the top level, or for any other level combination.
     */
    public boolean handleBackPress() {

        if ( ItvContext.getParmInt("cn.drarito.api.config.parm.VOD_ENTRY",0) > 0){
            return false;
        }

        if (vodLevel == LEVEL_THREE ){
            if ( currentLevel == LEVEL_TWO  ) {
                // Going from the grid back to the top list reloads it from the root. The
                // currentLevel it reads is still LEVEL_TWO at this point, so loadGroups picks
                // ROOT_VOD_ID.
                loadGroups();
                currentLevel = LEVEL_THREE;
                refreshTitleText();
                classificationButton.setVisibility(View.INVISIBLE);
                return true;
            }else if ( currentLevel == 1){
                // Going from the pager back to level 2 only swaps visibility, because the grid
                // still holds the adapter the user chose from.
                gridView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                currentLevel = LEVEL_TWO;
                refreshTitleText();
                return true;
            }

        }else if (currentLevel == 1 ) {
            // In the two-level setup the grid is reloaded from the root. currentLevel is still 1
            // during the call, but groupId only uses lastGroupId when vodLevel is LEVEL_THREE.
            loadGroups();
            gridView.setVisibility(View.VISIBLE);
            currentLevel = LEVEL_TWO;
            refreshTitleText();
            classificationButton.setVisibility(View.INVISIBLE);
            return true;
        }
        refreshTitleText();
        return false;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId){
        Log.d("nova","onCheckedChanged");
        pager.setCurrentItem(checkedId);
        // The chosen tab's id is remembered so later tab rebuilds preselect it. checkedId is an
        // index into groupList because buttons are given their index as id.
        AppConfig.lastCategoryId = groupList.get(checkedId).getId();
    }


    /**
     * Handles clicks on both the list and the grid, using the shared vodLevel/currentLevel to
     * decide whether a click opens another grid or the final tabbed pager.
     */
    public class GroupItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Adapter parentAdapter = parent.getAdapter();
            GroupInfo groupInfo = (GroupInfo) parentAdapter.getItem(position);
            // At the top of a three-level setup, a click shows the chosen group's children in the
            // grid and moves to level 2. A group with no children shows the reload view and stays
            // at level 3.
            if ( vodLevel == LEVEL_THREE && currentLevel == LEVEL_THREE ){

                List<GroupInfo> list = groupInfo.getChildList();
                if (list != null && list.size() > 0) {
                    scrollView.setVisibility(View.VISIBLE);
                    if (list != null && list.size() > 0) {

                        GroupGridAdapter adapter = new GroupGridAdapter(context, list);
                        gridView.setAdapter(adapter);
                        gridView.setOnItemClickListener( new GroupItemClickListener());
                        for (GroupInfo info : list) {
                            if (AppConfig.lastGroupId.equals(info.getId())) {
                                break;
                            }
                        }

                    }
                } else {
                    showReloadView();
                    return;
                }
                firstLevelName = groupInfo.getName();
                currentLevel = LEVEL_TWO;
                refreshTitleText();
                classificationButton.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                return;

            }

            // Coming from the grid, both list and grid are hidden so the tabbed pager is what
            // remains visible.
            if ( currentLevel == LEVEL_TWO ) {
                listView.setVisibility(View.GONE);
                gridView.setVisibility(View.GONE);
            }
            // The clicked group is stored in lastGroupId, which loadGroups reloads for the
            // three-level setup at level 1. Its name feeds the title. The old tabs are removed,
            // and the listener is detached for the same reason as in loadGroups.
            AppConfig.lastGroupId = groupInfo.getId();
            secondLevelName = groupInfo.getName();
            categoryGroup.removeAllViews();
            categoryGroup.setOnCheckedChangeListener(null);
            int activeIndex = 0;
            if (!groupInfo.isLeaf()) {
                scrollView.setVisibility(View.VISIBLE);
                groupList = groupInfo.getChildList();
                LayoutInflater inflater = LayoutInflater.from(context);
                int index = 0;

                for (GroupInfo categoryInfo : groupList) {
                    RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.radio_button, null);
                    // Same selection rule as in loadGroups: the first tab is checked and then
                    // replaced by a later tab whose id matches lastCategoryId, if there is one.
                    if ( AppConfig.lastCategoryId.equals(categoryInfo.getId()) || index == 0) {
                        radioButton.setChecked(true);
                        activeIndex = index;
                    }
                    radioButton.setId(index);
                    radioButton.setText("    " + categoryInfo.getName() + "    ");
                    categoryGroup.addView(radioButton, index );
                    index++;
                }

                // scroll the tabs back to the start
                Rect rect = new Rect(0,0,1,90);
                scrollView.requestChildRectangleOnScreen(categoryGroup,rect,false);

            } else {
                // A leaf group has no categories, so the tab strip is hidden and the pager gets a
                // single page for the group itself, with activeIndex left at 0.
                scrollView.setVisibility(View.GONE);
                groupList = new ArrayList<>();
                groupList.add(groupInfo);
            }

            pager.setAdapter(new VODPagerAdapter(R.layout.channel_list, groupList));
            categoryGroup.setOnCheckedChangeListener(VODFragment.this);
            pager.setCurrentItem(activeIndex);
            // Reaching the pager always sets level 1 and shows the up button, whichever setup was
            // used to get here.
            currentLevel = 1;
            refreshTitleText();
            classificationButton.setVisibility(View.VISIBLE);
        }
    }
}
