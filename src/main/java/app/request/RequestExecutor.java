package app.request;

import java.util.Map;

import player.PlayerConfig;
import player.ProxyManager;

import errors.BusinessError;
import errors.NetworkError;

/**
 * Runs one named action with string parameters. The caller's T decides the result type.
 */
public interface RequestExecutor {
    /**
     *
     * @param proxyManager 代理管理类
     * @param playerConfig 播放器配置
     * @param action 执行响应的action
     * @param params 请求参数
     * @param <T> 相应的泛型
     * @throws NetworkError
     * @throws BusinessError
     */
    public <T> T execute(ProxyManager proxyManager, PlayerConfig playerConfig, String action, Map<String, String> params) throws NetworkError, BusinessError;
}
