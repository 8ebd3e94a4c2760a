/*
 * Runs a push-to-talk speech-recognition button backed by the Baidu speech SDK. onCreateView
 * inflates the layout, attaches a touch listener to the button and creates an "asr" EventManager
 * with this fragment registered as its listener. Each touch first checks the microphone
 * permission: if it is missing, the touch requests it and the gesture is dropped. With permission,
 * pressing cancels any session and calls start, and releasing sends "asr.stop". onDestroyView
 * cancels recognition and unregisters the listener.
 */
package cn.drarito.mobile.tv.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.drarito.mobile.tv.utils.ChannelManager;

import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.base.BaseActivity;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.LinkedHashMap;
import java.util.List;

public class SmartVoiceFragment extends Fragment implements View.OnClickListener, ChannelManager.ChannelCallback, EventListener {
    public static final String RECOGNIZE_TAG = "itvapp:recognize";
    public EventManager eventManager;
    public Button voiceButton;
    public final Handler handler = new Handler();

    public SmartVoiceFragment() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.smart_voice_btn:
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.smart_voice_fragment, container, false);
        voiceButton = root.findViewById(R.id.smart_voice_btn);
        // A touch listener is used instead of onClick because press and release must be told
        // apart: holding the button records and letting go stops.
        voiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(RECOGNIZE_TAG, "onTouch");
                // This check runs on every touch event, including moves, so a permission revoked
                // mid-gesture is caught on the next event.
                int ret = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
                if (ret != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions( getActivity(),
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            BaseActivity.MICROPHONE_PERMISSION_REQUEST_CODE);
                    // Consuming the event stops this touch from reaching the button while the
                    // permission dialog is shown, so the user has to press again after granting.
                    return true;
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Log.d(RECOGNIZE_TAG, "ACTION_DOWN");
                        // Cancelling first means a fresh press always drops any recognition still
                        // running from an earlier press.
                        this.cancel();
                        this.start();
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // A system-cancelled gesture (ACTION_CANCEL) also stops recording, so a
                        // session cannot be left open when the finger never lifts on the button.
                        eventManager.send("asr.stop", "{}", null, 0, 0);
                    }
                }
                // Returning false once permission is granted lets the button's own touch handling,
                // such as its pressed state, go on as usual.
                return false;
            }

            private void start() {
                LinkedHashMap<String, Object> params = new LinkedHashMap<>();

                params.put("accept-audio-volume", false);
            }

            private void cancel() {
                eventManager.send("asr.cancel", "{}", null, 0, 0);
            }

        });

        // 初始化EventManager对象
        eventManager = EventManagerFactory.create(getActivity(), "asr");
        // 注册自己的输出事件类
        eventManager.registerListener(this); //  EventListener 中 onEvent方法
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling before unregistering ends any active session first, so no SDK event reaches
        // this fragment once its view is gone.
        eventManager.send("asr.cancel", "{}", null, 0, 0);
        eventManager.unregisterListener(this);
    }

    private void resetRecognizer() {
    }

    @Override
    public void success(List<VideoDetailInfo> data) {

    }

    @Override
    public void failure(Throwable t) {

    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
    }
}
