/*
 * Stand-in for Cling's org.fourthline.cling.registry.RegistryListener (cling-core 2.1.x, not served
 * by any registry), holding only the events the app listens to.
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;

/**
 * Told when devices join or leave the registry, on one of jUPnP's worker threads.
 */
public interface RegistryListener {

    /**
     * A device was found on the network, or this app added one of its own.
     */
    void deviceAdded(Registry registry, Device device);

    /**
     * A device said goodbye, expired, or was removed.
     */
    void deviceRemoved(Registry registry, Device device);
}
