/*
 * Stand-in for Cling's org.fourthline.cling.model.types.UDAServiceType (cling-core 2.1.x, not served
 * by any registry). It is jUPnP's UDAServiceType under Cling's name, so it can be handed to jUPnP as is.
 */
package org.fourthline.cling.model.types;

/**
 * A service type in the "schemas-upnp-org" namespace, e.g. "AVTransport" version 1.
 */
public class UDAServiceType extends org.jupnp.model.types.UDAServiceType {

    /**
     * Version 1 of the given type; a device offering a later version matches it too.
     */
    public UDAServiceType(String type) {
        super(type);
    }
}
