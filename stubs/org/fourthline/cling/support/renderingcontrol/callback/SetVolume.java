/*
 * Stand-in for Cling's org.fourthline.cling.support.renderingcontrol.callback.SetVolume
 * (cling-support 2.1.x, not served by any registry). jUPnP's SetVolume sends the action.
 */
package org.fourthline.cling.support.renderingcontrol.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/**
 * Sets the master volume of a RenderingControl service (instance 0).
 */
public abstract class SetVolume extends ActionCallback {

    public SetVolume(Service service, long newVolume) {
        setDelegate(new org.jupnp.support.renderingcontrol.callback.SetVolume(service.unwrap(), newVolume) {
            @Override
            public void success(org.jupnp.model.action.ActionInvocation invocation) {
                SetVolume.this.success(new ActionInvocation(invocation));
            }

            @Override
            public void failure(org.jupnp.model.action.ActionInvocation invocation,
                                org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
                failed(invocation, operation, defaultMsg);
            }
        });
    }

    /**
     * The renderer set the volume; nothing more comes back.
     */
    public void success(ActionInvocation invocation) {
    }
}
