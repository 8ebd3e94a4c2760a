package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import java.util.ArrayList;
import java.util.List;

import util.DomainUtils2;

import util.StringUtils;

import z1.b_2;
import z1.e_2;

/**
 * Reads the main CDN and the normalized CDN list.
 */
@Deprecated
public class CdnListRetrofitRequest extends AbsEpgRetrofitRequest {

    private List<String> cdnList = new ArrayList<>();
    private String mainCdn = null;

    @Override
    public void onSuccess(e_2 jsonObject) {
        int errorCode = jsonObject.b1("ResultCode");
        if (errorCode != 0) {
            getCallback().failure(this, new IllegalAccessException(String.valueOf(errorCode)));
            return;
        }
        mainCdn = jsonObject.l1("MainCDN");
        // Cleared first, so only the latest response's entries remain. Empty URLs are skipped.
        cdnList.clear();
        b_2 array = jsonObject.d1("CDNList");
        try {
            // A missing CDNList throws inside this loop and is reported through the failure
            // callback.
            for (int i = 0; i < array.size(); i++) {
                String url = array.s1(i);
                if (!StringUtils.isEmpty(url)) {
                    cdnList.add(DomainUtils2.normalize(url));
                }
            }
        } catch (Exception e) {
            getCallback().failure(this, e);
        }
        getCallback().success(this);
    }

    public List<String> getCdnList() {
        return cdnList;
    }

    public String getMainCdn() {
        return mainCdn;
    }

    @Override
    public String setPath() {
        return "CDNList";
    }

}
