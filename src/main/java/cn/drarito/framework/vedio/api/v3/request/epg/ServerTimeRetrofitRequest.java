/*
 * Asks the "ServerTime" endpoint for the server clock and, when the result is good, may replace
 * the ServerClock offset. Every response ends in the success callback, including error codes and
 * offline mode, where the offset is left alone. Neither failure handler calls the callback.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;

import config2.AppState;

import time.ServerClock;

import json.JsonObject;

/**
 * 获取服务器时间
 */
public class ServerTimeRetrofitRequest extends AbsEpgRetrofitRequest {
    /**
     * When true, the response is logged and success is reported without reading ServerTime.
     */
    private boolean isOffline;

    public ServerTimeRetrofitRequest() {
        this.isOffline = false;
    }

    public ServerTimeRetrofitRequest(boolean offline) {
        this.isOffline = offline;
    }

    @Override
    public void request(IRequest.RequestCallback callback) {
        super.request(callback);
    }

    @Override
    public void onSuccess(JsonObject data) {
        Log.i("itvapp", "ServerTimeRequest onSuccess data =" + data.toString());
        int resultCode = data.getIntValue("ResultCode");
        if (isOffline) {
            this.getCallback().success(this);
            return;
        }
        // A non-zero code only logs in debug builds, so the device clock stays the reference.
        if (resultCode != 0) {
            //有问题使用设备当前时间 作为基准
            if (AppState.isDebug()) {
                Log.i("itvapp", "ServerTimeRequest error code=" + resultCode);
            }
        } else {
            // ServerTime is read as a string of epoch seconds. A non-numeric value makes
            // Long.valueOf throw NumberFormatException.
            long serverTime = Long.valueOf(data.getString("ServerTime"));
            //偏移超过十年或者服务器时间比本机快5分钟以上时启用后台获取的时间
            if (Math.abs(ServerClock.getOffset()) > 315360000L || serverTime > System.currentTimeMillis() / 1000L + (5 * 60)) {
                ServerClock.setOffset(serverTime);
            }
        }
        this.getCallback().success(this);
    }

    @Override
    public void onFailure(Throwable cause, String message) {
    }

    @Override
    public void onFailure(Throwable cause) {
        // Logs only in debug builds, and no callback is made from this handler.
        super.onFailure(cause);
        if (AppState.isDebug()) {
            Log.i("itvapp", "ServerTimeRequest request fail");
        }
    }

    @Override
    public String setPath() {
        return "ServerTime";
    }
}
