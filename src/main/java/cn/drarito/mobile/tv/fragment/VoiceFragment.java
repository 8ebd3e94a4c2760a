/*
 * Push-to-talk voice input for the remote control. A touch listener on one button starts a Baidu
 * speech "asr" recognizer on press and stops it on release, and onEvent receives the recognizer's
 * events. The final recognized text is forwarded to the hosting RemoteControlActivity through push
 * with code 6, but only when SessionManager reports a play state other than NONE.
 * onActivityCreated wires the recognizer and the button, and relies on onCreateView having already
 * set rootView. onStop and onDestroyView both cancel recognition, and onDestroyView also
 * unregisters this listener.
 */
package cn.drarito.mobile.tv.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import util.StringUtils;
import player.PlayState;
import lib.common.mobile.app.manager.SessionManager;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;
import cn.drarito.mobile.tv.base.BaseActivity;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智能语音操控
 */
public class VoiceFragment extends Fragment implements EventListener, View.OnClickListener {
    public static final String TAG = "itvapp.recognize";
    public final boolean enabled = true;
    public Button voiceButton;
    public View rootView;
    public EventManager eventManager;

    /**
     * Sends the given text, which may be null, to the host activity with code 6. It is called with
     * null after a recognizer error and after a JSON parse failure, and it requires the fragment
     * to be attached to a RemoteControlActivity.
     */
    public void showRecognizedText(String bestResult) {

        RemoteControlActivity activity = (RemoteControlActivity) getActivity();
        activity.push(6, bestResult);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rootView is assigned in onCreateView, which the fragment lifecycle runs before
        // onActivityCreated.
        voiceButton = rootView.findViewById(R.id.smart_voice_btn);

        // The "asr" type selects speech recognition, and this fragment receives every recognizer
        // event through onEvent.
        eventManager= EventManagerFactory.create(getActivity(),"asr");
        eventManager.registerListener(this);

        voiceButton.setOnTouchListener((v, event)-> {
            Logger.d(TAG, "onTouch");
            // Without microphone permission, a touch only asks for it and the gesture is consumed
            // by the final return true, so recording starts only on a later press after the
            // permission is granted.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, BaseActivity.MICROPHONE_PERMISSION_REQUEST_CODE);
            }
            else {
                // The screen position and the size of the button are taken on every touch event;
                // only the ACTION_MOVE bounds check uses them.
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                // This stops parent containers from taking over the gesture, so MOVE, UP and
                // CANCEL still reach this listener.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                int cWidth = v.getRight() - v.getLeft();
                int cHeight = v.getBottom() - v.getTop();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        float x = v.getX();
                        float y = v.getY();
                        Logger.d(TAG, "ACTION_DOWN");
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            voiceButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.remote_speaking));
                        } else {
                            voiceButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.remote_speaking));
                        }
                        RemoteControlActivity activity = (RemoteControlActivity) getActivity();
                        // Code 6 is the same code used for results; here it carries the marker
                        // "voice_begin" to announce that recording has started.
                        activity.push(6,"voice_begin");

                        // Any earlier session is cancelled first, so a new press never runs
                        // alongside a previous recognition.
                        eventManager.send("asr.cancel", "{}", null, 0, 0);
                        // Volume callbacks are turned off and the dnn voice activity detector is
                        // selected; the LinkedHashMap keeps the keys in insertion order in the
                        // JSON.
                        Map<String, Object> paramsVad = new LinkedHashMap<String, Object>();
                        paramsVad.put("accept-audio-volume", false);
                        paramsVad.put("vad","dnn");

                        String jsonVad= new JSONObject(paramsVad).toString();
                        eventManager.send("asr.start", jsonVad,null, 0, 0);

                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float tX = event.getRawX();
                        float tY = event.getRawY();
                        // The raw finger coordinates are compared with the button's screen
                        // rectangle. For a 200x80 button at (100, 500), a rawX of 310 is outside
                        // because 310 >= 300. Only the background changes; recording continues
                        // until UP.
                        if (tX <= location[0] || tX >= location[0] + cWidth || tY <= location[1] || tY >= location[1] + cHeight) {
                            voiceButton.setBackgroundResource(R.drawable.remote_please_speak);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Logger.d(TAG, "ACTION_UP");
                        // Stopping ends audio capture; the final text still arrives later as an
                        // asr.partial event whose result_type is final_result.
                        eventManager.send("asr.stop", null, null, 0, 0);
                        voiceButton.setBackgroundResource(R.drawable.remote_please_speak);
                        return true;
                    case MotionEvent.ACTION_OUTSIDE:
                        voiceButton.setBackgroundResource(R.drawable.remote_please_speak);
                        return true;
                    default:
                        return true;
                }
            }
            return true;
        });
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.smart_voice_fragment, container, false);

        return rootView;
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        Logger.d(TAG,"onEvent:"+params);
        // Events with empty params carry no JSON, so they are ignored.
        if(StringUtils.isEmpty(params)) {
            return;
        }

        if(name.equals("asr.partial")) {
            String bestResult=null;
            try {
                JSONObject json = new JSONObject(params);
                String resultType = json.optString("result_type");
                // Intermediate partial results are skipped; only the final_result is acted on.
                if("final_result".equals(resultType)) {
                    bestResult =json.optString("best_result");
                    if (SessionManager.getInstance().getState() != PlayState.NONE) {
                        RemoteControlActivity activity = (RemoteControlActivity) getActivity();
                        activity.push(6, bestResult);

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // bestResult is still null here, so a parse failure pushes null.
                showRecognizedText(bestResult);
            }
        } else if(name.equals("asr.finish")) {

            try {
                JSONObject json = new JSONObject(params);
                // optInt gives 0 when "error" is absent, so a finish event without that key counts
                // as success.
                int err = json.optInt("error");
                Log.d(TAG, json.toString());
                if(0!=err) {
                    showRecognizedText(null);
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers a view that is destroyed before onActivityCreated has created the
        // manager.
        if (eventManager != null) {
            eventManager.send("asr.cancel", "{}", null, 0, 0);
            eventManager.unregisterListener(this);
        }
    }

    /**
     * Clicks do nothing; all input comes from the touch listener.
     */
    @Override
    public void onClick(View v) {
    }
}
