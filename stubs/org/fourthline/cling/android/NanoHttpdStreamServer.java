/*
 * Part of the stand-in for Cling's Android service (cling-android 2.1.x, not served by any
 * registry): jUPnP's incoming HTTP (descriptions and actions of this app's own devices) on NanoHTTPD.
 */
package org.fourthline.cling.android;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

import org.jupnp.model.message.Connection;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.transport.Router;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;
import org.jupnp.transport.spi.UpnpStream;

/**
 * One HTTP server per network address, answering each request on NanoHTTPD's connection thread
 * through jUPnP's protocols. NanoHTTPD refuses methods outside plain HTTP (400), so other devices
 * cannot SUBSCRIBE to events of this app's devices.
 */
class NanoHttpdStreamServer implements StreamServer<StreamServerConfiguration> {

    private final int listenPort;
    private NanoHTTPD server;

    /**
     * @param listenPort the port to listen on; 0 lets the system pick one
     */
    NanoHttpdStreamServer(int listenPort) {
        this.listenPort = listenPort;
    }

    @Override
    public synchronized void init(final InetAddress bindAddress, final Router router) throws InitializationException {
        server = new NanoHTTPD(bindAddress.getHostAddress(), listenPort) {
            @Override
            public Response serve(IHTTPSession session) {
                Exchange exchange = new Exchange(router.getProtocolFactory(), session, bindAddress);
                exchange.run();
                return exchange.response;
            }
        };
        try {
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            throw new InitializationException("Could not listen on " + bindAddress + ":" + listenPort, e);
        }
    }

    /**
     * The port actually listened on, once init has run.
     */
    @Override
    public synchronized int getPort() {
        return server.getListeningPort();
    }

    @Override
    public synchronized void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * NanoHTTPD serves on its own threads, started by init, so there is nothing to run here.
     */
    @Override
    public void run() {
    }

    @Override
    public StreamServerConfiguration getConfiguration() {
        return new StreamServerConfiguration() {
            @Override
            public int getListenPort() {
                return listenPort;
            }
        };
    }

    /**
     * One request and its response.
     */
    private static class Exchange extends UpnpStream {

        private final NanoHTTPD.IHTTPSession session;
        private final InetAddress localAddress;
        NanoHTTPD.Response response;

        Exchange(ProtocolFactory protocolFactory, NanoHTTPD.IHTTPSession session, InetAddress localAddress) {
            super(protocolFactory);
            this.session = session;
            this.localAddress = localAddress;
        }

        @Override
        public void run() {
            try {
                StreamResponseMessage responseMessage = process(readRequest());
                if (responseMessage == null) {
                    response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND,
                            NanoHTTPD.MIME_PLAINTEXT, "");
                } else {
                    response = toResponse(responseMessage);
                    responseSent(responseMessage);
                }
            } catch (Exception e) {
                response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR,
                        NanoHTTPD.MIME_PLAINTEXT, "");
                responseException(e);
            }
        }

        /**
         * The request with its path (and query), headers, body and connection.
         */
        private StreamRequestMessage readRequest() throws IOException {
            String uri = session.getUri();
            if (session.getQueryParameterString() != null) {
                uri += "?" + session.getQueryParameterString();
            }
            StreamRequestMessage request = new StreamRequestMessage(
                    UpnpRequest.Method.getByHttpName(session.getMethod().name()), URI.create(uri));
            UpnpHeaders headers = new UpnpHeaders();
            // NanoHTTPD keeps one value per header name, so a header the client sends more than
            // once reaches jUPnP with a single value, whereas Cling's servlet stream server copies
            // every value of every header into the request.
            for (Map.Entry<String, String> header : session.getHeaders().entrySet()) {
                headers.add(header.getKey(), header.getValue());
            }
            request.setHeaders(headers);
            // Only a body announced by Content-Length is read (NanoHTTPD stores header names in
            // lower case, hence the key), so a chunked request body is left unread here, while
            // Cling's servlet stream server reads the request stream whatever its framing.
            String length = session.getHeaders().get("content-length");
            if (length != null) {
                byte[] body = readBody(session.getInputStream(), Integer.parseInt(length.trim()));
                if (body.length > 0) {
                    if (request.isContentTypeMissingOrText()) {
                        request.setBodyCharacters(body);
                    } else {
                        request.setBody(UpnpMessage.BodyType.BYTES, body);
                    }
                }
            }
            final InetAddress remoteAddress = InetAddress.getByName(session.getRemoteIpAddress());
            request.setConnection(new Connection() {
                @Override
                public boolean isOpen() {
                    return true;
                }

                @Override
                public InetAddress getRemoteAddress() {
                    return remoteAddress;
                }

                @Override
                public InetAddress getLocalAddress() {
                    return localAddress;
                }
            });
            return request;
        }

        private static byte[] readBody(InputStream in, int length) throws IOException {
            byte[] body = new byte[length];
            int read = 0;
            while (read < length) {
                int n = in.read(body, read, length - read);
                if (n == -1) {
                    throw new IOException("Body ended after " + read + " of " + length + " bytes");
                }
                read += n;
            }
            return body;
        }

        /**
         * Status, headers and body of jUPnP's response; NanoHTTPD writes the length itself.
         */
        private static NanoHTTPD.Response toResponse(final StreamResponseMessage message) {
            NanoHTTPD.Response.IStatus status = new NanoHTTPD.Response.IStatus() {
                @Override
                public String getDescription() {
                    return message.getOperation().getStatusCode() + " " + message.getOperation().getStatusMessage();
                }

                @Override
                public int getRequestStatus() {
                    return message.getOperation().getStatusCode();
                }
            };
            byte[] body = message.hasBody() ? message.getBodyBytes() : new byte[0];
            String contentType = message.getHeaders().getFirstHeaderString(UpnpHeader.Type.CONTENT_TYPE);
            NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(status, contentType,
                    new ByteArrayInputStream(body), body.length);
            for (Map.Entry<String, List<String>> header : message.getHeaders().entrySet()) {
                if (!header.getKey().equalsIgnoreCase("Content-Type")
                        && !header.getKey().equalsIgnoreCase("Content-Length")) {
                    for (String value : header.getValue()) {
                        response.addHeader(header.getKey(), value);
                    }
                }
            }
            return response;
        }
    }
}
