/*
 * Stand-in for Cling's org.fourthline.cling.registry.DefaultRegistryListener (cling-core 2.1.x, not
 * served by any registry).
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;

/**
 * A listener to subclass for the events it wants; the base reacts to none.
 */
public class DefaultRegistryListener implements RegistryListener {

    @Override
    public void deviceAdded(Registry registry, Device device) {
    }

    @Override
    public void deviceRemoved(Registry registry, Device device) {
    }
}
