/*
 * Stand-in for Cling's org.fourthline.cling.model.meta.Service (cling-core 2.1.x, not served by any
 * registry). It carries the jUPnP service it stands for.
 */
package org.fourthline.cling.model.meta;

/**
 * A service of a UPnP device, such as a renderer's AVTransport.
 */
public class Service {

    private final org.jupnp.model.meta.Service<?, ?> service;

    public Service(org.jupnp.model.meta.Service<?, ?> service) {
        this.service = service;
    }

    /**
     * The jUPnP service that actions on this service are sent to.
     */
    public org.jupnp.model.meta.Service<?, ?> unwrap() {
        return service;
    }

    @Override
    public String toString() {
        return service.toString();
    }
}
