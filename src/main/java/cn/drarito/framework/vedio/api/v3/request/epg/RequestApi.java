/*
 * Retrofit service for the raw EPG calls: one GET and four POST variants, each sending to a full
 * URL given per call and returning the undecoded response body as an RxJava Observable. POST calls
 * carry either a request body or a parameter map, optionally with extra headers.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.util.Map;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.Body;
import retrofit2.http.QueryMap;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface RequestApi {

    @GET
    Observable<ResponseBody> getGetData(@Url String path);

    @POST
    Observable<ResponseBody> getPostData(@Url String path, @Body RequestBody body);

    @POST
    Observable<ResponseBody> getPostData(@HeaderMap Map<String, String> headers, @Url String path, @Body RequestBody body);

    @POST
    Observable<ResponseBody> getPostData(@Url String path, @QueryMap Map<String, String> params);

    @POST
    Observable<ResponseBody> getPostData(@HeaderMap Map<String, String> headers, @Url String path, @QueryMap Map<String, String> params);
}
