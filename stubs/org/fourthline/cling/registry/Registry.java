/*
 * Stand-in for Cling's org.fourthline.cling.registry.Registry (cling-core 2.1.x, not served by any
 * registry). It hands every call on to jUPnP's Registry.
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;

/**
 * The devices known to the UPnP service: those found on the network and those this app offers.
 */
public class Registry {

    private final org.jupnp.registry.Registry registry;

    public Registry(org.jupnp.registry.Registry registry) {
        this.registry = registry;
    }

    /**
     * Offers the device on the network (it is announced there) and tells the listeners.
     *
     * @throws org.jupnp.registry.RegistrationException when the device description is invalid
     */
    public void addDevice(LocalDevice device) {
        registry.addDevice(device.unwrap());
    }

    /**
     * The listener is told of every device added or removed from now on, local or remote.
     */
    public void addListener(final RegistryListener listener) {
        registry.addListener(new org.jupnp.registry.DefaultRegistryListener() {
            @Override
            public void deviceAdded(org.jupnp.registry.Registry r, org.jupnp.model.meta.Device device) {
                listener.deviceAdded(Registry.this, new Device(device));
            }

            @Override
            public void deviceRemoved(org.jupnp.registry.Registry r, org.jupnp.model.meta.Device device) {
                listener.deviceRemoved(Registry.this, new Device(device));
            }
        });
    }

    /**
     * Withdraws the devices this app offers (announcing their departure).
     */
    public void removeAllLocalDevices() {
        registry.removeAllLocalDevices();
    }

    /**
     * Forgets every device found on the network.
     */
    public void removeAllRemoteDevices() {
        registry.removeAllRemoteDevices();
    }

    /**
     * Stops registry maintenance and drops every device and listener.
     */
    public void shutdown() {
        registry.shutdown();
    }
}
