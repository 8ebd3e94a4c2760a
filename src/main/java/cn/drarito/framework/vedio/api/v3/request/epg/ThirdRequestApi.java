package cn.drarito.framework.vedio.api.v3.request.epg;

import okhttp3.ResponseBody;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.GET;
import retrofit2.http.Url;

public interface ThirdRequestApi {

    @GET
    Observable<ResponseBody> getGetData(@Url String path);

    /**
     * Like getGetData, the response type here is the raw response body.
     */
    @GET
    Observable<ResponseBody> requestThirdUrl(@Url String path);
}
