/*
 * Voice channel switching: holding an image button records speech through the Baidu "asr"
 * recognizer, and the final phrase is matched against the channel list loaded from ChannelManager.
 * Chinese numerals in the phrase are first turned into digits. findChannelId then tries an exact
 * match on name or number and falls back to a containment match on shrinking prefixes. A hit sends
 * push(5, "<id>,,,0") to the hosting RemoteControlActivity and shows a toast with the channel
 * name, while a miss or a recognizer error shows a not-found toast that hides after two seconds.
 * Events are dropped until the channel callback has stored the list, and matching writes the
 * shared fields matchedNumbers and lastMatchedName.
 */
package cn.drarito.mobile.tv.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import util.StringUtils;
import cn.drarito.mobile.tv.utils.ChannelManager;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;
import cn.drarito.mobile.tv.base.BaseActivity;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智能语音操控
 */
public class VoiceFragment_2 extends Fragment implements EventListener, ChannelManager.ChannelCallback {
    public static final String TAG = "itvapp.recognize";
    public EventManager eventManager;
    /**
     * This stays null until success runs; a failure leaves it null, so voice input is never acted
     * on in that case.
     */
    public List<VideoDetailInfo> allChannelList = null;
    public ImageView imageview_voice;
    public LinearLayout linearLayoutToast;
    public TextView   textViewToast;

    @Override
    public void success(List<VideoDetailInfo> vedioDetailInfoList) {
        // Any recognition still running is cancelled, so no event is processed while the list is
        // being replaced.
        eventManager.send("asr.cancel", "{}", null, 0, 0);
        allChannelList = vedioDetailInfoList;
    }

    @Override
    public void failure(Throwable e) {
        eventManager.send("asr.cancel", "{}", null, 0, 0);
    }

    public final Handler handler=new Handler();
    /**
     * Each call shows the text and schedules its own hide 2000 ms later on the handler.
     */
    private void showToast(String text) {
        textViewToast.setText(text);
        linearLayoutToast.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                linearLayoutToast.setVisibility(View.INVISIBLE);
            }
        }, 2000);
    }


    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
       ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.fragment_voice, container, false);
       imageview_voice = layout.findViewById(R.id.imageBtn);
       linearLayoutToast = layout.findViewById(R.id.linearLayoutToast);
       textViewToast = layout.findViewById(R.id.textViewToast);
       // When the view is recreated, the previous manager is detached first so it no longer
       // delivers events to this fragment.
       if (eventManager != null) {
           eventManager.unregisterListener(this);
       }
       eventManager= EventManagerFactory.create(getActivity(),"asr");
       eventManager.registerListener(this);
       imageview_voice.setOnTouchListener((v, event)-> {
           Logger.d(TAG, "onTouch");
           // Without microphone permission, a touch only asks for it; the press starts recording
           // only after the permission is granted.
           if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                   != PackageManager.PERMISSION_GRANTED) {
               ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, BaseActivity.MICROPHONE_PERMISSION_REQUEST_CODE);
           } else {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Logger.d(TAG, "ACTION_DOWN");

                        // Cancelling before starting means each press begins a fresh session.
                        eventManager.send("asr.cancel", "{}", null, 0, 0);
                        Map<String, Object> paramsVad = new LinkedHashMap<String, Object>();
                        paramsVad.put("accept-audio-volume", false);
                        paramsVad.put("vad","dnn");

                        String jsonVad= new JSONObject(paramsVad).toString();
                        eventManager.send("asr.start", jsonVad,null, 0, 0);
                        imageview_voice.setBackgroundResource(R.drawable.voice_bit_btn_pressed);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Logger.d(TAG, "ACTION_UP");
                        eventManager.send("asr.stop", null, null, 0, 0);
                        imageview_voice.setBackgroundResource(R.drawable.voice_big_btn_normal);
                        // UP, CANCEL and any other action return false, unlike DOWN, which returns
                        // true.
                        return false;
                    default:
                        return false;
                }
           }
           return true;
       });
       // The channel list is requested on every view creation, and the result arrives through
       // success or failure.
       ChannelManager.getInstance().requestChannels(this);

       return layout;
    }

    public final List<Integer> matchedNumbers = new ArrayList<>();
    /**
     * For example, "CCTV-5 (体育)" becomes "CCTV5体育": hyphens, underscores, ASCII and full-width
     * parentheses, spaces and commas are removed, and the result is uppercased.
     */
    private  String normalizeName(String name) {
        return name.replace("-", "")
                .replace("_", "")
                .replace("(", "")
                .replace(")", "")
                .replace("（", "")
                .replace("）", "")
                .replace(" ", "")
                .replace(",", "")
                .replace("，", "")
                .toUpperCase();
    }

    /**
     * Each index holds its own value, so digitValues[i] is the number written by chineseDigits[i].
     */
    public final int[] digitValues = new int[]{0,1,2,3,4,5,6,7,8,9,10};
    public final String[] chineseDigits = new String[]{"零","一","二","三","四","五","六","七","八","九","十"};//按汉字数字在索引的顺序排序
    /**
     * Looks up one character and returns its value from 0 to 10, or -1 when it is not a listed
     * numeral.
     */
    private int chineseDigitValue(String text){
        for(int i=0;i<chineseDigits.length;i++)
        {
            if(chineseDigits[i].equals(text))
            {
                Logger.d("itvapp",text);
                return digitValues[i];
            }
        }
        return -1;
    }

    /**
     * Text before the first numeral is copied as is, up to two numerals are collected, and
     * everything after them goes into back. For example, "中央十三台" gives prefix "中央", numerals [10,
     * 3] and back "台", so the result is "中央13台". "二十三" stops collecting at the third numeral and
     * becomes "20三". Text with no numerals is returned unchanged.
     */
    private  String convertChineseNumbers(String data) {
        String result ="";
        String back ="";
        boolean isFront=false;
        boolean isBack=false;

        // The shared list is cleared so it reflects only the current phrase.
        matchedNumbers.clear();

        for (int i=0;i<data.length();i++){
            int match = chineseDigitValue(data.substring(i,i+1));
            if (match != -1 && !isBack && matchedNumbers.size()<2){
                matchedNumbers.add(match);
                isFront = true;
            } else {
                if(isFront) {
                    isBack=true;
                    back += data.substring(i,i+1);
                }
                else{
                    result+=data.substring(i,i+1);
                }
            }
        }

        int parsedNumber=-1;

        if (matchedNumbers.size() == 2){
            // "二十" is 2*10, "十三" is 10+3.
            parsedNumber = matchedNumbers.get(1) == 10 ? matchedNumbers.get(0) * 10 : matchedNumbers.get(0)+matchedNumbers.get(1);
        } else if (matchedNumbers.size() == 1){
            // A single numeral such as "五" maps directly, so "CCTV五" becomes "CCTV5".
            parsedNumber = matchedNumbers.get(0);
        }

        if (parsedNumber!=-1){
            // When no numeral was found, back is empty and result already holds the whole input.
            result += parsedNumber + back;
        }

        Logger.d("itvapp","voiceframent strconvertnum="+result);

        return result;
    }

    public String lastMatchedName="";
    /**
     * Mode 1 compares only the full string, ignoring case, against each normalized name or channel
     * number. Mode 2 tries prefixes from the full length down to one character and returns the
     * first channel, in list order, whose normalized name or uppercased number contains that
     * prefix. For example, "CCTV5体育频道" shrinks until "CCTV5体育" is found in a name. An empty input
     * returns null, and each hit records the channel's raw name.
     */
    public String findChannelId(String bestStr, int mode){
        for(int i = 0; i < bestStr.length(); i++) {
            // On pass i, the last i characters are dropped.
            String tmpStr = bestStr.substring(0, bestStr.length() - i);
            for(int j = 0; j <allChannelList.size(); j++) {
                String channelName=normalizeName(allChannelList.get(j).getName());
                if(mode==1){
                    //完全比对上频道名称
                    if(channelName.equalsIgnoreCase(tmpStr) || allChannelList.get(j).getNumber().equalsIgnoreCase(tmpStr))
                    {
                        lastMatchedName=allChannelList.get(j).getName();
                        return allChannelList.get(j).getId();
                    }

                } else if(mode==2){
                    //非完全PK比对。 从短语语句后面剔除字符，对比频道名称。找到一个就返回。
                    if(channelName.contains(tmpStr) || allChannelList.get(j).getNumber().toUpperCase().contains(tmpStr))
                    {
                        lastMatchedName=allChannelList.get(j).getName();
                        return allChannelList.get(j).getId();
                    }
                }
            }

            // Mode 1 stops after the full-length pass.
            if(mode==1 ){break;}
        }
        return null;
    }
    /**
     * Empty or null text shows a generic message; otherwise the phrase is inserted into the
     * not-found message. Nothing is shown when the fragment is detached.
     */
    public void showNotFound(String bestResult){
        Activity activity = getActivity();
        if(activity!=null) {
            if (StringUtils.isEmpty(bestResult)) {
                showToast(activity.getResources().getString(R.string.push_no_content_matched));
            } else {
                showToast(String.format(activity.getResources().getString(R.string.push_not_find), bestResult));
            }
        }
    }

    public void showSwitchedTo(){
        Activity activity = getActivity();
        if(activity!=null) {
            showToast(activity.getResources().getString(R.string.push_switched_to)
                    + " " + lastMatchedName);
        }
    }
    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {

        // Until the list arrives, every event is dropped, including asr.finish errors.
        if(allChannelList==null) {
            Logger.d(TAG,"allChannelList is null,cannot switch channel!");
            return;
        }

        Logger.d(TAG,"onEvent:"+params);
        if(StringUtils.isEmpty(params)) {
            return;
        }
        if(name.equals("asr.partial")){
            String bestResult=null;
            try {
                JSONObject json = new JSONObject(params);
                String resultType = json.optString("result_type");
                if ("final_result".equals(resultType)) {
                    Logger.d(TAG,json.toString() + ", allChannelList："+allChannelList.size());

                    bestResult = json.optString("best_result");

                    // Numerals are converted first and the text is uppercased, so Latin letters
                    // can match the uppercased normalized names.
                    String strConvertNum = convertChineseNumbers(bestResult);

                    String id= findChannelId(strConvertNum.toUpperCase(),1);//1完全PK比对

                    // The containment search runs only when no exact match was found.
                    if(id==null) {
                        //完全比对不完全，比对不完全PK，从短语语句后面剔除字符，对比频道名称。找到一个就返回。
                        id = findChannelId(strConvertNum.toUpperCase(),2);//2非完全PK比对
                    }

                    if (id != null) {
                        Activity activity = getActivity();
                        if(activity!=null) {
                            ((RemoteControlActivity) activity).push(5, id + ",,,0");
                            // An empty id is still pushed, but no toast is shown for it.
                            if(!"".equals(id)) {
                                showToast(activity.getResources().getString(R.string.push_switched_to)
                                        + " " + lastMatchedName);
                            }
                        }
                        Logger.d(TAG,"id="+id);
                    } else {
                        showNotFound(bestResult);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // After a parse failure bestResult is still null, so the generic not-found message
                // is shown.
                showNotFound(bestResult);
            }
        } else if(name.equals("asr.finish")) {

            try {
                JSONObject json = new JSONObject(params);
                // optInt gives 0 when "error" is missing, which is treated as success.
                int err = json.optInt("error");
                Logger.d(TAG, json.toString());
                if(0!=err) {
                    showNotFound(null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling here stops recognition while the fragment is not visible.
        eventManager.send("asr.cancel", "{}", null, 0, 0);
    }
}
