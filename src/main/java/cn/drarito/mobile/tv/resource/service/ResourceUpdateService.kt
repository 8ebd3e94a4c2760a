/*
 * Queries a resource's version, returning the reply as ResourceResult.
 */
package cn.drarito.mobile.tv.resource.service

import cn.drarito.mobile.tv.resource.model.ResourceResult

import retrofit2.Call

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * 资源更新
 * <br/>
 */
interface ResourceUpdateService {
    /**
     * encoded = true sends data unescaped, so callers must encode it first.
     */
    @GET("/Update/VersionQuery.ashx")
    fun versionQuery(@Query(value = "data", encoded = true) data: String): Call<ResourceResult>
}
