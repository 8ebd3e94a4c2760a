package network;

import java.io.IOException;

/**
 * A request that failed on the network side (no connection, connection lost, unreadable reply),
 * as opposed to an error answered by the server.
 */
public class NetException extends IOException {
}
