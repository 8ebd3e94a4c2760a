/*
 * Stand-in for Cling's org.fourthline.cling.controlpoint.ControlPoint (cling-core 2.1.x, not served
 * by any registry). It hands every call on to jUPnP's ControlPoint.
 */
package org.fourthline.cling.controlpoint;

import java.util.concurrent.Future;

import org.fourthline.cling.registry.Registry;

/**
 * Searches the network for devices and runs actions on them.
 */
public class ControlPoint {

    private final org.jupnp.controlpoint.ControlPoint controlPoint;
    private final Registry registry;

    public ControlPoint(org.jupnp.controlpoint.ControlPoint controlPoint, Registry registry) {
        this.controlPoint = controlPoint;
        this.registry = registry;
    }

    public Registry getRegistry() {
        return registry;
    }

    /**
     * Multicasts a search for all devices; the ones that answer turn up in the registry.
     */
    public void search() {
        controlPoint.search();
    }

    /**
     * Sends the action on a worker thread; its callback gets the reply.
     */
    public Future execute(ActionCallback callback) {
        return controlPoint.execute(callback.getDelegate());
    }
}
