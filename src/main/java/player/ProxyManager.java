package player;

/**
 * Proxy through which a RequestExecutor may route its request. The upgrade executors connect
 * directly and read nothing from it, so it carries no state.
 */
public class ProxyManager {
}
