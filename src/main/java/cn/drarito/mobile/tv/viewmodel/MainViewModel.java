/*
 * Turns an incoming intent into navigation. It reads the content ID extra and requests that item's
 * details asynchronously. When the details arrive, it starts either the channel or the on-demand
 * detail screen from the application context. Nothing happens when the ID is missing, the lookup
 * fails or it returns no info.
 */
package cn.drarito.mobile.tv.viewmodel;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import util.StringUtils;
import content.ContentType;

import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.VedioDetailRetrofitRequest;
import cn.drarito.mobile.tv.activity.ChannelDetailActivity;
import cn.drarito.mobile.tv.activity.VODDetailActivity;

public class MainViewModel extends AndroidViewModel {

    public static final String TAG = "itvapp.MainViewModel";

    public MainViewModel(@NonNull Application application) {
        super(application);
    }

    public void openDetail(Intent intent) {
        String programId = intent.getStringExtra("contentID");
        // An absent or empty ID stops here, so no request is sent.
        if (StringUtils.isEmpty(programId)) return;

        VedioDetailRetrofitRequest request = new VedioDetailRetrofitRequest(null, programId);
        request.request(new IRequest.RequestCallback() {
            @Override
            public void success(IRequest request) {
                VideoBaseInfo info = ((VedioDetailRetrofitRequest) request).getInfo();
                if (info != null) {
                    ContentType type = info.getType();
                    Intent intent = new Intent();
                    // Types are matched by their value field. Live content goes to the channel
                    // screen under the extra key channelInfo, and every other type goes to the VOD
                    // screen under vodInfo, so each receiving activity must read its matching key.
                    if (type.value == ContentType.LIVE.value) {
                        intent.setClass(getApplication(), ChannelDetailActivity.class);
                        intent.putExtra("channelInfo", info);
                    } else {
                        intent.setClass(getApplication(), VODDetailActivity.class);
                        intent.putExtra("vodInfo", info);
                    }
                    // started from the application context, which needs a new task
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplication().startActivity(intent);
                }
            }

            // Failures are swallowed: no screen opens and no error is recorded.
            @Override
            public void failure(IRequest request, Throwable e) {

            }
        });
    }
}
