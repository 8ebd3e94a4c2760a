/*
 * Reads the main CDN and the list of CDN addresses from the EPG service, and is marked deprecated.
 * A non-zero ResultCode fails with the code as the exception message. Otherwise mainCdn is stored,
 * cdnList is cleared and refilled with each non-empty entry passed through DomainUtils2.normalize,
 * and success is reported.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import java.util.ArrayList;
import java.util.List;

import util.DomainUtils2;

import util.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

@Deprecated
public class CdnListRetrofitRequest extends AbsEpgRetrofitRequest {

    private List<String> cdnList = new ArrayList<>();
    private String mainCdn = null;

    @Override
    public void onSuccess(JSONObject jsonObject) {
        int errorCode = jsonObject.getIntValue("ResultCode");
        if (errorCode != 0) {
            getCallback().failure(this, new IllegalAccessException(String.valueOf(errorCode)));
            return;
        }
        // mainCdn is set before the list is read, so it keeps the new value even if the loop below
        // fails.
        mainCdn = jsonObject.getString("MainCDN");
        cdnList.clear();
        JSONArray array = jsonObject.getJSONArray("CDNList");
        // Any exception in the loop, including one from a missing CDNList, goes to the failure
        // callback instead of escaping; entries added before it stay in cdnList.
        try {
            for (int i = 0; i < array.size(); i++) {
                String url = array.getString(i);
                if (!StringUtils.isEmpty(url)) {
                    cdnList.add(DomainUtils2.normalize(url));
                }
            }
        } catch (Exception e) {
            getCallback().failure(this, e);
            return;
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
