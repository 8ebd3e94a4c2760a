/*
 * Turns remote-control digits and next or previous requests into channel play requests, and keeps
 * a short history of live channels. Digit keys collect up to four digits, and two seconds after
 * the last one numberHandler looks the number up through VedioMapping. playNext and playPrevious
 * pass the neighbouring channel to schedulePlay in the same way. schedulePlay posts MSG_PLAY_READY
 * to playHandler, which calls the PlayListener's onPlayStart and then onPlayReady. currentInfo and
 * playHistory are static and shared by every controller, while the digits and listeners belong to
 * each instance.
 */
package app.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import config.AppConfig;
import app.player.PlayQualityReport.PlaySource;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.VedioMapping;
import config2.AppState;
import content.ContentType;

import java.util.LinkedList;
import java.util.List;

/**
 * 频道控制类，用于播放下一个，上一个，历史播放的控制逻辑
 *
 */
public class ChannelController
{

    /** 当前播放的频道 */
    public static VideoBaseInfo currentInfo;

    /** 历史播放的频道 */
    public static LinkedList<VideoBaseInfo> playHistory = new LinkedList<VideoBaseInfo>();

    /** 遥控器输入的号码 */
    public List<String> inputDigits = new LinkedList<String>();

    /**
     * Set once in the constructor and used only in the log line of schedulePlay.
     */
    public String appVersion = null;

    /** 输入频道变化 */
    public InputListener inputListener = null;

    /** 播放回调接口 */
    public PlayListener playListener = null;

    public ChannelController(PlayListener playListener)
    {
        super();
        this.playListener = playListener;
        appVersion = AppConfig.getStbVersion();
    }

    /**
     * Keeps at most two entries, oldest first, in a list shared by every controller.
     */
    public static void addHistory(VideoBaseInfo info)
    {
        // A null info, or any type other than VIRTUAL_LIVE or LIVE, leaves the history untouched.
        if (info == null || !(info.getType() == ContentType.VIRTUAL_LIVE || info.getType() == ContentType.LIVE))
        {
            return;
        }
        VideoBaseInfo last = null;
        if (playHistory.size() != 0)
        {
            last = playHistory.getLast();
        }

        // last is non-null here because the size is at least 2. Example: history [A, B] plus C gives
        // [B, C], so the list never holds more than two entries.
        if (playHistory.size() >= 2 && !info.getId().equalsIgnoreCase(last.getId()))
        {
            playHistory.removeFirst();
        }
        // Ids are compared ignoring case and only against the last entry. History [A, B] stays [A,
        // B] when given B again, but becomes [B, A] when given A.
        if (last == null || !info.getId().equalsIgnoreCase(last.getId()))
        {
            playHistory.add(info);
        }
    }

    /**
     * Reports null to the input listener so it knows no digits are pending.
     */
    public final void clearDigits()
    {
        inputDigits.clear();
        if (inputListener != null)
        {
            inputListener.onInputChanged(null);
        }
    }

    /**
     * 播放下一个
     */
    public void playNext(PlayListener listener)
    {
        // playListener is replaced before the currentInfo check, so the new listener is kept even
        // when nothing can be played.
        if (AppState.isDebug())
        {
            Log.d(ChannelController.class.getSimpleName(), "===next===");
        }
        this.playListener = listener;
        clearDigits();
        if (currentInfo == null)
        {
            return;
        }
        // VedioMapping picks the neighbour. Null means there is none, and that is reported through
        // onNoChannel instead.
        VideoDetailInfo next = VedioMapping.next(currentInfo);
        if (next != null)
        {
            schedulePlay(next, PlaySource.PREVIEW);
        }
        else
        {
            if (inputListener != null)
            {
                inputListener.onNoChannel();
            }
        }
    }

    /**
     * 处理按键事件,
     * 
     * @param event           按键
     * @param processedEvent  未使用
     * @return 是否处理了按键事件
     */
    public boolean onKeyEvent(KeyEvent event, boolean processedEvent)
    {
        // Any key other than 0 to 9 cancels the digit entry and returns false, so the caller may
        // handle the key.
        String digit = keyToDigit(event.getKeyCode());
        if (digit == null)
        {
            // 非数字键，清空列表
            clearDigits();
            return false;
        }
        else
        {
            // 添加数字
            if (inputDigits.size() == 4)
            {
                // 最多4个字符
                inputDigits.remove(0);
            }
            // Typing 1, 2, 3, 4, 5 drops the oldest digit when the fifth arrives, so the text
            // becomes 2345.
            inputDigits.add(digit);
            StringBuffer sb = new StringBuffer();
            for (String str : inputDigits)
            {
                sb.append(str);
            }
            String inputs = sb.toString();
            if (inputListener != null)
            {
                inputListener.onInputChanged(inputs);
            }
            // The message is only obtained here, not queued, so removeMessages drops an earlier
            // pending number without touching it. Each digit therefore restarts the two-second
            // wait, and only the final text is looked up.
            Message msg = numberHandler.obtainMessage(NUMBER_FINISHED_MSG, inputs);
            numberHandler.removeMessages(NUMBER_FINISHED_MSG);
            // 输入完毕
            numberHandler.sendMessageDelayed(msg, 2000);
            return true;
        }
    }

    /**
     * 播放上一个
     */
    public void playPrevious(PlayListener listener)
    {
        // Mirrors playNext but asks VedioMapping.prev for the neighbour.
        if (AppState.isDebug())
        {
            Log.d(ChannelController.class.getSimpleName(), "===previous===");
        }
        this.playListener = listener;
        clearDigits();
        if (currentInfo == null)
        {
            return;
        }
        VideoDetailInfo prev = VedioMapping.prev(currentInfo);
        if (prev != null)
        {
            schedulePlay(prev, PlaySource.PREVIEW);
        }
        else
        {
            if (inputListener != null)
            {
                inputListener.onNoChannel();
            }
        }
    }

    /**
     * 开始播放,这是从列表播放，
     * 
     * @param list             要播放的list
     */
    public void playFromList(List<VideoBaseInfo> list)
    {
        // Only a list of exactly two entries whose first entry is a VideoDetailInfo plays that
        // first entry as PREVIEW. A null, empty or other list does nothing.
        if (list != null && list.size() > 0)
        {
            VideoBaseInfo info = list.get(0);
            if (info instanceof VideoDetailInfo)
            {
                if (list.size() == 2)
                {
                    schedulePlay((VideoDetailInfo)info, PlaySource.PREVIEW);
                }
            }
        }
    }

    /*
     * 数字按键转为数字字符表示
     */
    public static final String keyToDigit(int keyCode)
    {
        // Returns null for every code outside KEYCODE_0 to KEYCODE_9, which onKeyEvent treats as a
        // non-digit key.
        String key = null;
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_0:
            key = "0";
            break;
        case KeyEvent.KEYCODE_1:
            key = "1";
            break;
        case KeyEvent.KEYCODE_2:
            key = "2";
            break;
        case KeyEvent.KEYCODE_3:
            key = "3";
            break;
        case KeyEvent.KEYCODE_4:
            key = "4";
            break;
        case KeyEvent.KEYCODE_5:
            key = "5";
            break;
        case KeyEvent.KEYCODE_6:
            key = "6";
            break;
        case KeyEvent.KEYCODE_7:
            key = "7";
            break;
        case KeyEvent.KEYCODE_8:
            key = "8";
            break;
        case KeyEvent.KEYCODE_9:
            key = "9";
            break;
        default:
            break;
        }
        return key;
    }

    /**
     * 开始播放，
     * 
     * 通过播放消息延时调用播放，
     * 
     * @param info       要播放的频道
     * @param openType   打开方式
     */
    public final void schedulePlay(VideoDetailInfo info, PlaySource openType)
    {
        Log.d("playerapp", "CHANNEL 1 " + (info != null ? info.getName() : null) + "(application version : " + appVersion + ")");

        // Nothing is queued unless a play listener and info are both present.
        if (playListener != null)
        {
            if (info != null)
            {
                Handler handler = playHandler;
                if (handler != null)
                {
                    // Dropping a still-pending MSG_PLAY_READY means only the latest request is
                    // delivered.
                    handler.removeMessages(MSG_PLAY_READY);
                    // 发送消息 去给播放器去播放
                    Message msg = handler.obtainMessage(MSG_PLAY_READY, info);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("openType", openType);
                    msg.setData(bundle);
                    // Code 110 acts as a one-second marker. Example: a request at 0 ms plays at
                    // once, and one at 300 ms is queued for 1300 ms. A third at 600 ms replaces
                    // that and plays at 1600 ms, because delayed sends do not renew the marker.
                    if (handler.hasMessages(110))
                    {
                        handler.sendMessageDelayed(msg, 1000);
                    }
                    else
                    {
                        handler.sendMessage(msg);
                        // 1秒内的后续播放请求会被延时
                        handler.sendEmptyMessageDelayed(110, 1000);
                    }
                }
            }
        }
    }

    /**
     * 播放准备消息
     */
    protected final static int MSG_PLAY_READY = 10102;

    /** 数字输入完成消息 */
    protected final static int NUMBER_FINISHED_MSG = 10101;

    /**
     * 播放回调接口
     *
     */
    public static interface PlayListener
    {

        /**
         * 开始播放
         * 
         * @param currentInfo
         * @param openType
         */
        public void onPlayStart(VideoBaseInfo currentInfo, PlaySource openType);

        /**
         * 播放预览播放准备就绪
         * 
         * @param currentInfo
         */
        public void onPlayReady(VideoBaseInfo currentInfo);

    }

    /**
     * 遥控器输入的频道号码变化，用于显示遥控器输入的显示值和错误展示
     *
     */
    public static interface InputListener
    {

        /**
         * 频道号码变化时调
         * 
         * @param input           遥控器输入的频道号码
         */
        public void onInputChanged(String input);

        /**
         * 频道没有发现
         */
        public void onNoChannel();
    }

    // 用于数字按键的延时处理
    public final Handler numberHandler = new Handler(Looper.getMainLooper())
    {

        // msg.obj is the text built in onKeyEvent, for example 0012. A channel found for it is
        // played as ACTIVE rather than PREVIEW.
        @Override
        public void handleMessage(Message msg)
        {
            // The digits are emptied first, so the next key press starts a fresh number.
            clearDigits();
            String number = (String)msg.obj;
            VideoDetailInfo next = VedioMapping.findByNumber(number);
            if (next != null)
            {
                if (AppState.isDebug())
                {
                    Log.d(ChannelController.class.getSimpleName(), "===输入频道号播放===");
                }
                schedulePlay(next, PlaySource.ACTIVE);
            }
            else
            {
                if (inputListener != null)
                {
                    inputListener.onNoChannel();
                }
            }
        }
    };

    /**
     * Messages with code 110 or any code other than MSG_PLAY_READY reach the default branch and do
     * nothing.
     */
    public final Handler playHandler = new Handler(Looper.getMainLooper())
    {

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case MSG_PLAY_READY:
                VideoDetailInfo info = (VideoDetailInfo)msg.obj;
                // playListener is read at delivery time, so a listener set meanwhile by playNext
                // or playPrevious gets the call.
                if (playListener != null)
                {
                    PlaySource openType = (PlaySource)msg.getData().getSerializable("openType");
                    playListener.onPlayStart(info, openType);// 播放
                    playListener.onPlayReady(info);
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * 注册输入频道号码变化监听器
     * 
     * @param inputListener the inputListener to set
     */
    public void setInputListener(InputListener inputListener)
    {
        // Replaces any earlier listener. Null turns off input and no-channel notices.
        this.inputListener = inputListener;
    }

    /**
     * @param info the currentInfo to set
     */
    public void setCurrentInfo(VideoBaseInfo info)
    {
        // Writes the static field, so every controller's playNext and playPrevious start from this
        // channel.
        currentInfo = info;
    }

}
