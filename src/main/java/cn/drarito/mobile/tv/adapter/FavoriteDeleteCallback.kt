/*
 * Handles an IRequest's outcome: success does nothing, and failure prints a fixed line to standard
 * output without using the exception.
 */
package cn.drarito.mobile.tv.adapter

import cn.drarito.framework.vedio.api.v3.request.IRequest

class FavoriteDeleteCallback : IRequest.RequestCallback {
    override fun success(request: IRequest) {
    }

    override fun failure(request: IRequest, e: Throwable) {
        println("delete server favorite failure")
    }

}
