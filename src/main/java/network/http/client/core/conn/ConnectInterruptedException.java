package network.http.client.core.conn;

import java.io.IOException;

/**
 * A connection attempt that was interrupted before it was set up.
 */
public class ConnectInterruptedException extends IOException {

    public ConnectInterruptedException(String message) {
        super(message);
    }
}
