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

import z1.b_2;
import z1.e_2;

/**
 * Loads the full channel list. This class never clears the list, so a reused instance appends to
 * it.
 */
public class AllChannelRetrofitRequest extends AbsEpgRetrofitRequest {

    private List<VideoDetailInfo> list = new ArrayList<>();
    private Random random = new Random();

    @Override
    public void onSuccess(e_2 jsonObject) {
        // Any nonzero ResultCode becomes VideoException 651 carrying the error header, and parsing
        // stops.
        int resultCode = jsonObject.b1("ResultCode");
        if (resultCode != 0) {
            VideoException exception = VideoException.createException(651, getErrorHeader(), resultCode);
            getCallback().failure(this, exception);
            return;
        }

        if(AppState.isDebug()){
            Log.d(AllChannelRetrofitRequest.class.getSimpleName(),"===AllChannelSuccess==="+jsonObject);
        }

        b_2 array = jsonObject.d1("ChannelList");
        // A missing ChannelList still reports success, with nothing added.
        if (array != null) {
            int len = array.size();
            for (int i = 0; i < len; i++) {
                e_2 object = array.k1(i);

                VideoDetailInfo info = new VideoDetailInfo();
                // Missing text fields are stored as "" instead of null.
                info.setId(StringUtils.nullToEmpty(object.l1("ContentID")));
                info.setCodID(StringUtils.nullToEmpty(object.l1("CatalogID")));
                info.setName(StringUtils.nullToEmpty(object.l1("Name")));
                info.setNumber(StringUtils.nullToEmpty(object.l1("ChannelNumber")));
                info.setImageUrl(StringUtils.nullToEmpty(object.l1("LogoURI")));
                info.setDesc(StringUtils.nullToEmpty(object.l1("Desc")));
                // Integer flags count as true only when the value is exactly 1, so 0 or 2 both
                // mean false.
                info.setPassAuth(object.b1("IsParentalControl") == 1);
                info.setFingerprint(object.b1("IsFingerprint") == 1);
                info.setVolumeOffset(object.b1("VolumeOffset"));
                info.setFree(object.b1("IsFree") == 1);

                // Only a non-empty MultiPlayUrl is decrypted. Otherwise the multi-play URL is left
                // unset.
                String url = object.l1("MultiPlayUrl");
                if (!StringUtils.isEmpty(url)) {
                    info.setMutiPlayUrl(CryptoUtil.decrypt(url));
                }
                info.setHlsPlayDrm(object.b1("HlsPlayDrm")==1);
                info.setMultPlayDrm(object.b1("MultPlayDrm")==1);

                int t = object.b1("LiveChannelType");
                info.setLiveChannelType(ChannelType.fromValue(t));

                t = object.b1("ChannelType");
                // Values 1, 2 and 3 map to virtual live, live and COD. Any other value leaves the
                // type null, so callers must handle null.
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
        // A fresh random number is added on every call, so each request's parameters differ.
        int r = random.nextInt();
        super.setParm().put("random", String.valueOf(r));
        return super.setParm();
    }

    public List<VideoDetailInfo> getList(){
        return list;
    }

    @Override
    public String setPath() {
        return "AllChannelList";
    }
}
