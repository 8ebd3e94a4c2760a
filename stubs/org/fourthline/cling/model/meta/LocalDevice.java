/*
 * Stand-in for Cling's org.fourthline.cling.model.meta.LocalDevice (cling-core 2.1.x, not served by
 * any registry). It carries a jUPnP LocalDevice, which is built with jUPnP's own model classes.
 */
package org.fourthline.cling.model.meta;

/**
 * A device this app offers on the network itself, such as its media server.
 */
public class LocalDevice extends Device<Object, LocalDevice, Service> {

    public LocalDevice(org.jupnp.model.meta.LocalDevice localDevice) {
        super(localDevice);
    }

    @Override
    public org.jupnp.model.meta.LocalDevice unwrap() {
        return (org.jupnp.model.meta.LocalDevice) super.unwrap();
    }
}
