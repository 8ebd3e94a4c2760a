/*
 * Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.Stop (cling-support 2.1.x,
 * not served by any registry). jUPnP's Stop sends the action.
 */
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/**
 * Stops playback on an AVTransport service (instance 0).
 */
public abstract class Stop extends ActionCallback {

    public Stop(Service service) {
        setDelegate(new org.jupnp.support.avtransport.callback.Stop(service.unwrap()) {
            @Override
            public void success(org.jupnp.model.action.ActionInvocation invocation) {
                Stop.this.success(new ActionInvocation(invocation));
            }

            @Override
            public void failure(org.jupnp.model.action.ActionInvocation invocation,
                                org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
                failed(invocation, operation, defaultMsg);
            }
        });
    }

    /**
     * The renderer stopped; nothing more comes back.
     */
    public void success(ActionInvocation invocation) {
    }
}
