/*
 * Part of the stand-in for Cling's Android service (cling-android 2.1.x, not served by any
 * registry): jUPnP's outgoing HTTP (device descriptions, SOAP actions) over HttpURLConnection.
 */
package org.fourthline.cling.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.transport.spi.AbstractStreamClientConfiguration;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamClientConfiguration;

/**
 * Sends each request on its own connection, on the calling (jUPnP worker) thread. HttpURLConnection
 * knows only the standard HTTP methods, so GENA's SUBSCRIBE, UNSUBSCRIBE and NOTIFY fail here; a
 * failed request gives null, which jUPnP takes as no response.
 */
class UrlConnectionStreamClient implements StreamClient<StreamClientConfiguration> {

    private final StreamClientConfiguration configuration;

    UrlConnectionStreamClient(ExecutorService executorService) {
        configuration = new AbstractStreamClientConfiguration(executorService) {
        };
    }

    @Override
    public StreamResponseMessage sendRequest(StreamRequestMessage request) {
        UpnpRequest operation = request.getOperation();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) operation.getURI().toURL().openConnection();
            connection.setRequestMethod(operation.getHttpMethodName());
            // The timeout bounds the connect and each read separately, with no limit on the whole
            // exchange, whereas Cling's stream clients run the request on the executor and abort
            // it once it has taken the timeout in total.
            connection.setConnectTimeout(configuration.getTimeoutSeconds() * 1000);
            connection.setReadTimeout(configuration.getTimeoutSeconds() * 1000);
            connection.setUseCaches(false);
            if (!request.getHeaders().containsKey(UpnpHeader.Type.USER_AGENT)) {
                connection.setRequestProperty(UpnpHeader.Type.USER_AGENT.getHttpName(),
                        configuration.getUserAgentValue(request.getUdaMajorVersion(), request.getUdaMinorVersion()));
            }
            for (Map.Entry<String, List<String>> header : request.getHeaders().entrySet()) {
                for (String value : header.getValue()) {
                    connection.addRequestProperty(header.getKey(), value);
                }
            }
            if (request.hasBody()) {
                byte[] body = request.getBodyBytes();
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            return readResponse(connection);
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Status, headers and body; a text body is decoded by its content type's charset.
     */
    private static StreamResponseMessage readResponse(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        StreamResponseMessage response =
                new StreamResponseMessage(new UpnpResponse(status, connection.getResponseMessage()));
        UpnpHeaders headers = new UpnpHeaders();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // The null key holds the status line.
            if (header.getKey() != null) {
                for (String value : header.getValue()) {
                    headers.add(header.getKey(), value);
                }
            }
        }
        response.setHeaders(headers);
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] body = in == null ? new byte[0] : readAll(in);
        if (body.length > 0) {
            if (response.isContentTypeMissingOrText()) {
                response.setBodyCharacters(body);
            } else {
                response.setBody(UpnpMessage.BodyType.BYTES, body);
            }
        }
        return response;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Nothing to stop: every request closes its own connection.
     */
    @Override
    public void stop() {
    }

    @Override
    public StreamClientConfiguration getConfiguration() {
        return configuration;
    }
}
