/*
 * Makes available() report the caller-maintained pendingBytes value instead of the pipe's buffered
 * count.
 */
package com.jaldelio.playProxy;

import java.io.IOException;
import java.io.PipedInputStream;

public class ProxyPipedInputStream extends PipedInputStream{
    public int pendingBytes = 0;


    @Override
    public synchronized int available() throws IOException {
        return pendingBytes;
    }
}
