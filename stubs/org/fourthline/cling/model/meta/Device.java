/*
 * Stand-in for Cling's org.fourthline.cling.model.meta.Device (cling-core 2.1.x, not served by any
 * registry). It carries the jUPnP device it stands for; details and type are jUPnP's own objects.
 */
package org.fourthline.cling.model.meta;

import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.ServiceType;

/**
 * A UPnP device found on the network or offered by this app. The type parameters keep Cling's
 * shape (identity, device and service types); S is what findService returns.
 */
public class Device<DI, D extends Device, S extends Service> {

    private final org.jupnp.model.meta.Device<?, ?, ?> device;

    public Device(org.jupnp.model.meta.Device<?, ?, ?> device) {
        this.device = device;
    }

    /**
     * The jUPnP device this stands for.
     */
    public org.jupnp.model.meta.Device<?, ?, ?> unwrap() {
        return device;
    }

    /**
     * The first service of this device (not its embedded devices) that implements the type, or
     * null when it has none.
     */
    @SuppressWarnings("unchecked")
    public S findService(ServiceType serviceType) {
        org.jupnp.model.meta.Service<?, ?> found = device.findService(serviceType);
        return found == null ? null : (S) new Service(found);
    }

    /**
     * Friendly name, manufacturer and model as the device described itself; may be null.
     */
    public DeviceDetails getDetails() {
        return device.getDetails();
    }

    /**
     * The device type, e.g. urn:schemas-upnp-org:device:MediaRenderer:1 (getType() gives
     * "MediaRenderer").
     */
    public DeviceType getType() {
        return device.getType();
    }

    /**
     * Manufacturer, model name and number in one line, for devices without a friendly name.
     */
    public String getDisplayString() {
        return device.getDisplayString();
    }

    /**
     * Two wrappers are equal when they stand for the same device (the same UDN).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Device)) {
            return false;
        }
        return device.equals(((Device<?, ?, ?>) o).device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    @Override
    public String toString() {
        return device.toString();
    }
}
