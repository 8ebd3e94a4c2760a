package player;

/**
 * Player settings handed to a RequestExecutor with the request. The upgrade executors run plain
 * HTTP requests and read nothing from it, so it carries no settings.
 */
public class PlayerConfig {
}
