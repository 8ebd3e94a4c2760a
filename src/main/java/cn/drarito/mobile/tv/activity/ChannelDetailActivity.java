/*
 * Shows one channel's details and a day-by-day schedule, where a row of date tabs in a RadioGroup
 * drives a ViewPager2 of schedule pages and each keeps the other in step because tab ids equal
 * page positions. init builds both from the same server-date list, with a distinct "today" tab at
 * todayIndex, and wires the play, back and favourite buttons. Favourite changes go through
 * FavoriteManager, which reports back through onFavoriteStateChanged, and a login is requested
 * first when the user is not logged in. A self-rearming handler shifts the today tab at each
 * server midnight, and onResume closes the screen if the EPG domain or node id changed since
 * creation.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;

import time.DateFormats;
import time.ServerClock;
import util.StringUtils;
import lib.itv.core.client.favorite.listener.OnFavoriteStateListener;
import lib.itv.core.client.favorite.manager.FavoriteManager;
import cn.drarito.mobile.tv.utils.DialogHelper;
import cn.drarito.mobile.tv.utils.AppPreferences;
import core.app.client.main.login.LoginHelper;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.adapter.SchedulePagerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChannelDetailActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, OnFavoriteStateListener {
    /**
     * Its tag holds the last reported favourite state as a Boolean; it stays null until
     * onFavoriteStateChanged runs, and toggleFavorite does nothing while it is null.
     */
    public ImageView favoriteButton;
    public ProgressBar favoriteLoading;
    public VideoDetailInfo channelInfo;
    // 每一天一页
    public ViewPager2 viewPager;
    // 选择标签
    public RadioGroup tabsGroup;
    public HorizontalScrollView horizontalScroll;
    public ImageView parentalImage;

    /**
     * Read once in init; each tab is a third of it wide, so three tabs fill the screen.
     */
    public int screenWidth = 0;
    // 今天的序号（默认把今天放在第4位）
    public int todayIndex = 3;
    public String epgDomain = null;
    public String nodeId = null;
    /**
     * Only the midnight chain posts here, so onDestroy can clear it with
     * removeCallbacksAndMessages(null).
     */
    private final Handler midnightHandler = new Handler(Looper.getMainLooper());

    //每过零点通知刷新标签
    private void scheduleMidnightRefresh() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(ServerClock.getServerDate());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        calendar.add(Calendar.DAY_OF_YEAR, 1);
        // Delay to the next server midnight, e.g. a server time of 23:30:00 gives about 30
        // minutes; server time is used so the tab moves with the schedule's clock, not the
        // device's.
        long delay = calendar.getTimeInMillis() - ServerClock.getServerMillis();
        midnightHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                moveTodayTab();
                // Re-arms itself, so each onCreate starts one chain that runs until onDestroy
                // removes it.
                scheduleMidnightRefresh(); // 再排一次
            }
        }, delay);
    }

    private void toggleFavorite() {
        if (favoriteButton.getTag() == null) {
            return;
        }
        // Swaps the button for a spinner until FavoriteManager answers through
        // onFavoriteStateChanged, which shows the button again.
        favoriteButton.setVisibility(View.GONE);
        favoriteLoading.setVisibility(View.VISIBLE);
        // The tag is the current state, so a favourite is removed and anything else is added.
        if ((boolean) favoriteButton.getTag()) {
            FavoriteManager.getInstance().removeFavorite(channelInfo);
        } else {
            FavoriteManager.getInstance().addFavorite(channelInfo);
        }
    }

    private List<Date> buildScheduleDates() {
        // 默认显示前3天，今天，后3天，每一天一页
        int before = ItvContext.getParmInt("cn.drarito.api.config.parm.SCHEDULE_BEFORE_DAYSCOUNT", 3);
        int after = ItvContext.getParmInt("cn.drarito.api.config.parm.SCHEDULE_AFTER_DAYSCOUNT", 3);
        // todayIndex is set here, so buildTabs and the adapter, which both call this method, agree
        // on where today sits.
        todayIndex = before;
        // 总共有的页数
        List<Date> dates = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // 今天
        Date today = ServerClock.getServerDate();
        calendar.setTime(today);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // 先确定最前一页的日期
        calendar.add(Calendar.DAY_OF_YEAR, -before);
        // Yields before + after + 1 dates at midnight, e.g. 3 and 3 give seven days from three
        // days ago to three days ahead, with today at index 3.
        for (int i = 0; i < before + after + 1; i++) {
            dates.add(calendar.getTime());
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return dates;
    }

    private void buildTabs() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Each tab is a third of the screen wide; the scroll rectangles in init rely on this
        // width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.screenWidth / 3, LinearLayout.LayoutParams.WRAP_CONTENT);
        List<Date> dates = buildScheduleDates();
        // Cleared first so repeated calls do not append a second set of tabs.
        tabsGroup.removeAllViews();
        for (int i = 0; i < dates.size(); i++) {
            Date day = dates.get(i);
            String dayOfWeek = DateFormats.weekdayFormat().format(day);
            String dayOfMonth = DateFormats.dayFormat().format(day);
            if (i == todayIndex) {
                View view = inflater.inflate(R.layout.button_today, null);
                TextView today = view.findViewById(R.id.today);
                if ("zh".equals(Locale.getDefault().getLanguage())) {
                    today.setText(dayOfMonth);
                } else {
                    today.setText(dayOfWeek.substring(0, 3) + dayOfMonth.substring(2));
                }
                // 今天标签要支持点击事件
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 切换到今天
                        tabsGroup.check(todayIndex);
                    }
                });
                // The id equals the position, so onCheckedChanged can pass checkedId straight to
                // the pager as a page index.
                view.setId(i);
                view.setLayoutParams(params);
                tabsGroup.addView(view);
            } else {
                RadioButton button = (RadioButton) inflater.inflate(R.layout.radio_button, null);
                if ("zh".equals(Locale.getDefault().getLanguage())) {
                    button.setText(dayOfMonth);
                } else {
                    button.setText(dayOfWeek.substring(0, 3) + dayOfMonth.substring(2));
                }
                button.setId(i);
                button.setLayoutParams(params);
                tabsGroup.addView(button);
            }
        }
    }

    private void requestLogin() {
        onLoginRequired(new LoginHelper.LoginCallback() {
            @Override
            public void success() {
                toggleFavorite();
            }

            @Override
            public void failure(Throwable throwable) {
                // Shows the failure message; confirming starts the login again, and cancelling
                // leaves the favourite unchanged.
                DialogHelper.showConfirmDialog(ChannelDetailActivity.this, throwable.getMessage(), new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm(String input) {
                        requestLogin();
                    }

                    @Override
                    public void onCancel(String input) {
                    }
                });
            }
        }, false);
    }

    // “今天”标签往后移动一位，同时更新文字
    private void moveTodayTab() {
        // Returns when today is already the last tab, since there is no next tab to swap with.
        if (todayIndex + 1 >= tabsGroup.getChildCount()) {
            return;
        }
        View withToday = tabsGroup.getChildAt(todayIndex);
        TextView today = withToday.findViewById(R.id.today);
        // “今天”标签上的日期文字
        String todayDate = today.getText().toString();

        RadioButton withDate = (RadioButton) tabsGroup.getChildAt(todayIndex + 1);
        // withDate的文字
        String dateText = withDate.getText().toString();
        // The next button takes the old today date and id, and the today view moves one place to
        // the right with the next date, e.g. with todayIndex 3 the today view ends at index 4 with
        // id 4, and the button at index 3 gets id 3.
        withDate.setText(todayDate);
        withDate.setId(todayIndex);

        // 进行交换
        tabsGroup.removeViewAt(todayIndex);
        tabsGroup.addView(withToday, todayIndex + 1);

        todayIndex++;
        today.setText(dateText);
        withToday.setId(todayIndex);

        // Checking the new index also moves the pager through onCheckedChanged.
        tabsGroup.check(todayIndex);
    }

    private void init() {
        setContentView(R.layout.channel_detail);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.screenWidth = dm.widthPixels;

        ImageView playIcon = findViewById(R.id.btn_play);
        playIcon.setOnClickListener(this);

        ImageView backIcon = findViewById(R.id.btn_back);
        backIcon.setOnClickListener(this);

        favoriteButton = findViewById(R.id.btn_favorite);
        favoriteButton.setOnClickListener(this);
        favoriteLoading = findViewById(R.id.favorite_loading);

        FavoriteManager.getInstance().setOnFavoriteStateListener(this);

        // Without a channel there is nothing to show, so the screen closes before any view depends
        // on it.
        channelInfo = (VideoDetailInfo) (getIntent().getSerializableExtra("channelInfo"));
        if (channelInfo == null) {
            this.finish();
            return;
        }

        TextView detailName = findViewById(R.id.detail_name);
        detailName.setText(channelInfo.getName());

        // 家长控制的小图片
        parentalImage = findViewById(R.id.parental_img);

        ImageView detailImg = findViewById(R.id.detail_img);
        String imageURL = channelInfo.getImageUrl();
        if (!StringUtils.isEmpty(imageURL)) {
            Glide.with(this).load(imageURL).into(detailImg);
        }

        // The answer arrives through onFavoriteStateChanged, which first sets the favourite tag.
        FavoriteManager.getInstance().queryFavoriteState(channelInfo);

        // 标签栏
        horizontalScroll = findViewById(R.id.horizontial_scroll);
        tabsGroup = findViewById(R.id.tabs_group);
        // The listener is set before the tabs are built so checks made later reach the pager.
        tabsGroup.setOnCheckedChangeListener(this);
        // 根据当前的日期创建标签
        buildTabs();

        viewPager = findViewById(R.id.view_pager);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Checking the matching tab calls onCheckedChanged, which sets the same page
                // again, so the two stay in step.
                tabsGroup.check(position);
                // 当前元素要处在屏幕内
                Rect rect = new Rect((position-1)*(screenWidth/3), 0, (position+2) * (screenWidth/3), 90);
                horizontalScroll.requestChildRectangleOnScreen(tabsGroup, rect, false);

                // 今天的标签要处理下显示
                View withToday = tabsGroup.getChildAt(todayIndex);
                TextView today = withToday.findViewById(R.id.today);
                TextView todayText = withToday.findViewById(R.id.today_txt);

                // The today view is restyled by hand on every page change: highlighted when its
                // page is shown, greyed otherwise.
                if (position == todayIndex) {
                    withToday.setBackground(ContextCompat.getDrawable(ChannelDetailActivity.this, R.drawable.caterory_bg_checked));
                    today.setTextColor(ContextCompat.getColor(ChannelDetailActivity.this, R.color.sky_blue));
                    todayText.setTextColor(ContextCompat.getColor(ChannelDetailActivity.this, R.color.white));
                } else {
                    withToday.setBackground(ContextCompat.getDrawable(ChannelDetailActivity.this, R.drawable.caterory_bg_normal));
                    today.setTextColor(ContextCompat.getColor(ChannelDetailActivity.this, R.color.sky_blue_gray));
                    todayText.setTextColor(ContextCompat.getColor(ChannelDetailActivity.this, R.color.sky_blue_gray));
                }
            }
        });

        // A second call to buildScheduleDates gives the same dates as the tabs, so page i matches
        // tab i.
        SchedulePagerAdapter adapter = new SchedulePagerAdapter(R.layout.schedule_list, channelInfo, buildScheduleDates());

        viewPager.setAdapter(adapter);
        // 默认显示今天
        viewPager.setCurrentItem(todayIndex);
        // 标签栏要处在今天的位置
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // “今天”前一天的index
            int idx = ItvContext.getParmInt("cn.drarito.api.config.parm.SCHEDULE_BEFORE_DAYSCOUNT", 3) - 1;
            // 当前元素要处在屏幕内
            Rect rect = new Rect(idx*(screenWidth/3), 0, (idx+3) * (screenWidth/3), 90);
            horizontalScroll.requestChildRectangleOnScreen(tabsGroup, rect, false);
        }, 50);
    }

    @Override
    public void finish() {
        super.finish();
        // Every exit, including the early one in init, uses the slide-right animation.
        overridePendingTransition(R.anim.sliding_right_in, R.anim.sliding_right_out);
    }

    @Override
    public void onFavoriteStateChanged(boolean isFavorite) {
        favoriteLoading.setVisibility(View.GONE);
        favoriteButton.setVisibility(View.VISIBLE);

        // Stored as a Boolean so toggleFavorite can unbox it to choose between add and remove.
        favoriteButton.setTag(isFavorite);
        if (isFavorite) {
            favoriteButton.setBackgroundResource(R.drawable.detail_favorite_btn);
        } else {
            favoriteButton.setBackgroundResource(R.drawable.detail_nofavorite_btn);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId is the tab's index, set in buildTabs or moveTodayTab, so it maps directly to a
        // page.
        viewPager.setCurrentItem(checkedId);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.btn_play) {
            Intent intent = new Intent(ChannelDetailActivity.this, PlayerActivity.class);
            intent.putExtra("PARM_VEDIO", channelInfo);
            startActivity(intent);
        } else if (vId == R.id.btn_favorite) {
            // A logged-in user toggles at once; otherwise requestLogin toggles after a successful
            // login.
            if (ItvContext.isLogin()) {
                toggleFavorite();
            } else {
                requestLogin();
            }
        } else if (vId == R.id.btn_back) {
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        // Started once per creation; the runnable re-posts itself each time it runs.
        this.scheduleMidnightRefresh();

        // The EPG domain and node id seen at creation are kept so onResume can detect a change.
        epgDomain = ItvContext.getEpgDomain();
        nodeId = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
    }

    @Override
    public void onDestroy() {
        // Removes the pending midnight runnable, ending its chain so it does not run after
        // destroy.
        midnightHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // A changed EPG domain or node id closes the screen, but the parental check below still
        // runs on this pass.
        if (!epgDomain.equals(ItvContext.getEpgDomain()) || !nodeId.equals(ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID"))) {
            this.finish();
        }
        // parentalImage is shown when AppPreferences reports this channel as a favorite.
        if (AppPreferences.getInstance(this).isParentalLocked(channelInfo)) {
            parentalImage.setVisibility(View.VISIBLE);
        } else {
            parentalImage.setVisibility(View.GONE);
        }
        super.onResume();
    }
}
