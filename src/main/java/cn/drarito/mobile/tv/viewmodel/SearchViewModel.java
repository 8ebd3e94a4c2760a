/*
 * Backs a search screen with one LiveData list that two loaders fill: the hot-catalog loader and
 * the keyword search. Both callbacks write to that list directly, so getResults must be called
 * first to create it. Failures are stored in the error field inherited from BaseModel.
 */
package cn.drarito.mobile.tv.viewmodel;

import androidx.lifecycle.MutableLiveData;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioListDAO;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.SearchRetrofitRequest;

import java.util.List;

public class SearchViewModel extends BaseModel {

    public MutableLiveData<List<VideoDetailInfo>> results;

    /**
     * search only ever requests this first page, with up to PAGE_SIZE results.
     */
    public final int startPage = 1;
    public static final int PAGE_SIZE = 50;

    public MutableLiveData<List<VideoDetailInfo>> getResults() {
        if (results == null) {
            results = new MutableLiveData<>();
        }
        return results;
    }

    public void loadHotCatalog() {
        // 获取热搜节目列表ID
        GroupInfo hotInfo = new GroupInfo();
        // The catalog ID comes from ItvContext configuration, not from the caller.
        String hotCatalogId = ItvContext.getParm("cn.drarito.api.config.parm.HOT_CATALOG_ID");
        hotInfo.setId(hotCatalogId);
        hotInfo.setName("HOT_CATALOG_ID");
        VedioListDAO.load(hotInfo, new ICallback.AbsCallback() {
            @Override
            public void success(Object data) {
                List<VideoDetailInfo> vodInfos = (List<VideoDetailInfo>) data;
                // A null or empty hot list leaves the current value untouched, unlike search,
                // which posts null.
                if (vodInfos != null && vodInfos.size() > 0) {
                    results.setValue(vodInfos);
                }
            }

            @Override
            public void failure(Throwable e) {
                // Only the error is recorded here, and the list keeps its old value.
                setError(e);
            }
        });
    }

    public void search(String key) {
        // A null key throws a NullPointerException here, and a key such as "  news " is sent as
        // "news".
        key = key.trim();
        SearchRetrofitRequest request = new SearchRetrofitRequest(key, PAGE_SIZE, 0, startPage);
        request.request(new IRequest.RequestCallback() {
            @Override
            public void success(IRequest request) {
                List<VideoDetailInfo> vodInfoList = ((SearchRetrofitRequest) request).getList();
                // No hits and a failure both post null, so observers must treat null as an empty
                // result.
                if (vodInfoList != null && vodInfoList.size() > 0) {
                    results.setValue(vodInfoList);
                } else {
                    results.setValue(null);
                }
            }

            @Override
            public void failure(IRequest request, Throwable e) {
                results.setValue(null);
                setError(e);
            }
        });
    }
}
