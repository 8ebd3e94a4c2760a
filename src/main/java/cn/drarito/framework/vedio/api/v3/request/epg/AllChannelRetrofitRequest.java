/*
 * Fetches the full channel list from the EPG service and turns each entry of ChannelList into a
 * VideoDetailInfo kept in list. setParm adds a random number to the base parameters on every call.
 * onSuccess rejects any non-zero ResultCode with a VideoException, then maps each channel's text
 * fields, flags, decrypted multi-play URL and channel types before reporting success. getList
 * reads the result afterwards.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import config2.AppState;

import crypto.CryptoUtil;

import util.StringUtils;

import model.ChannelType;
import content.ContentType;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class AllChannelRetrofitRequest extends AbsEpgRetrofitRequest {

    /**
     * Appended to on each successful parse; getList returns this list itself.
     */
    private List<VideoDetailInfo> list = new ArrayList<>();
    private Random random = new Random();

    @Override
    public void onSuccess(JSONObject jsonObject) {
        int resultCode = jsonObject.getIntValue("ResultCode");
        if (resultCode != 0) {
            // The result code travels inside the exception together with the request's error
            // header and the fixed code 651.
            VideoException exception = VideoException.createException(651, getErrorHeader(), resultCode);
            getCallback().failure(this, exception);
            return;
        }

        // The whole reply is logged only when AppState reports a debug build.
        if(AppState.isDebug()){
            Log.d(AllChannelRetrofitRequest.class.getSimpleName(),"===AllChannelSuccess==="+jsonObject);
        }

        JSONArray array = jsonObject.getJSONArray("ChannelList");
        // A missing ChannelList is not an error: success is reported with no channels added.
        if (array != null) {
            int len = array.size();
            for (int i = 0; i < len; i++) {
                JSONObject object = array.getJSONObject(i);

                VideoDetailInfo info = new VideoDetailInfo();
                // Absent text fields become empty strings, so later code can read them without
                // null checks.
                info.setId(StringUtils.nullToEmpty(object.getString("ContentID")));
                info.setCodID(StringUtils.nullToEmpty(object.getString("CatalogID")));
                info.setName(StringUtils.nullToEmpty(object.getString("Name")));
                info.setNumber(StringUtils.nullToEmpty(object.getString("ChannelNumber")));
                info.setImageUrl(StringUtils.nullToEmpty(object.getString("LogoURI")));
                info.setDesc(StringUtils.nullToEmpty(object.getString("Desc")));
                // Integer flags count as true only when exactly 1; a missing key reads as 0 and so
                // as false.
                info.setPassAuth(object.getIntValue("IsParentalControl") == 1);
                info.setFingerprint(object.getIntValue("IsFingerprint") == 1);
                info.setVolumeOffset(object.getIntValue("VolumeOffset"));
                info.setFree(object.getIntValue("IsFree") == 1);

                String url = object.getString("MultiPlayUrl");
                // The URL is decrypted only when present; otherwise the info gets no multi-play
                // URL.
                if (!StringUtils.isEmpty(url)) {
                    info.setMutiPlayUrl(CryptoUtil.decrypt(url));
                }
                info.setHlsPlayDrm(object.getIntValue("HlsPlayDrm")==1);
                info.setMultPlayDrm(object.getIntValue("MultPlayDrm")==1);

                int t = object.getIntValue("LiveChannelType");
                // The live channel type is mapped through ChannelType.fromValue, while the content
                // type below uses a fixed switch.
                info.setLiveChannelType(ChannelType.fromValue(t));

                t = object.getIntValue("ChannelType");
                switch (t) {
                    case 1:
                        info.setType(ContentType.VIRTUAL_LIVE);
                        break;
                    case 2:
                        info.setType(ContentType.LIVE);
                        break;
                    case 3:
                        info.setType(ContentType.COD);
                        break;
                    // Any other value, including a missing key read as 0, leaves the type null.
                    default:
                        info.setType(null);//未识别
                }
                list.add(info);
            }
        }
        getCallback().success(this);
    }

    @Override
    public Map<String, String> setParm() {
        // nextInt covers the whole int range, so the random parameter can be negative, for example
        // -12345.
        int r = random.nextInt();
        // The map from the base class gets the extra entry and is returned.
        Map<String, String> params = super.setParm();
        params.put("random", String.valueOf(r));
        return params;
    }

    public List<VideoDetailInfo> getList(){
        return list;
    }

    @Override
    public String setPath() {
        return "AllChannelList";
    }
}
