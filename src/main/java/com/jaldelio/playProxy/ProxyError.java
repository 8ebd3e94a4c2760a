/*
 * Pairs an integer error code with message text and is serializable, so an OfflineTask can persist
 * it. Callers use the Create factories with either their own text or a code alone. For a code
 * alone, the constructor looks the message up in a static table and falls back to a fixed
 * unknown-error text.
 */
package com.jaldelio.playProxy;

import android.util.SparseArray;

import java.io.Serializable;

public class ProxyError implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int errorCode;
    private final String errorMessage;

    /**
     * Filled once by the static block below; only the codes put there resolve to specific text.
     */
    private static SparseArray<String> _errCodeMsg = new SparseArray<>();

    static {
        _errCodeMsg.put(-8001, "请求或解析 m3u8 时发生错误");
        _errCodeMsg.put(-8002, "任务已存在");
        _errCodeMsg.put(-8003, "m3u8 ts 列表为空");
        _errCodeMsg.put(-8004, "鉴权失败");
        _errCodeMsg.put(-8101, "下载失败");
    }

    private ProxyError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public static ProxyError Create(int errorCode, String errorMessage) {
        return new ProxyError(errorCode, errorMessage);
    }

    public static ProxyError Create(int errorCode) {
        return new ProxyError(errorCode);
    }

    private ProxyError(int errorCode) {
        this.errorCode = errorCode;

        // SparseArray.get returns null for a key it does not hold, which selects the fallback text
        // below.
        String errorMessage = _errCodeMsg.get(errorCode);

        if (errorMessage != null) {
            this.errorMessage = errorMessage;
        }
        else {
            this.errorMessage = "未知错误";
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
