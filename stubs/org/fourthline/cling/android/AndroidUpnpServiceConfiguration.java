/*
 * Stand-in for Cling's org.fourthline.cling.android.AndroidUpnpServiceConfiguration (cling-android
 * 2.1.x, not served by any registry). jUPnP's default configuration refuses to run on Android and
 * its HTTP transport needs Jetty, so this one lets jUPnP run here with HTTP over HttpURLConnection
 * (outgoing) and NanoHTTPD (incoming).
 */
package org.fourthline.cling.android;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

/**
 * jUPnP's defaults (SSDP on the standard multicast group, random HTTP port, jUPnP's executors and
 * XML binders) with transports that need nothing beyond the platform and NanoHTTPD.
 */
public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    /**
     * The HTTP server listens on a port the system picks; multicast responses likewise.
     */
    public AndroidUpnpServiceConfiguration() {
        super(0, 0, false);
    }

    @Override
    public StreamClient createStreamClient() {
        return new UrlConnectionStreamClient(getSyncProtocolExecutorService());
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return new NanoHttpdStreamServer(networkAddressFactory.getStreamListenPort());
    }
}
