/*
 * Stand-in for Cling's org.fourthline.cling.model.message.UpnpResponse (cling-core 2.1.x, not
 * served by any registry). It carries the jUPnP response it stands for.
 */
package org.fourthline.cling.model.message;

/**
 * The HTTP status a device answered an action with.
 */
public class UpnpResponse {

    private final org.jupnp.model.message.UpnpResponse response;

    public UpnpResponse(org.jupnp.model.message.UpnpResponse response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return response.toString();
    }
}
