/*
 * Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.Seek (cling-support 2.1.x,
 * not served by any registry). jUPnP's Seek sends the action.
 */
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/**
 * Moves an AVTransport service (instance 0) to a time in the track, given as "H:MM:SS"
 * (unit REL_TIME).
 */
public abstract class Seek extends ActionCallback {

    public Seek(Service service, String relativeTimeTarget) {
        setDelegate(new org.jupnp.support.avtransport.callback.Seek(service.unwrap(), relativeTimeTarget) {
            @Override
            public void success(org.jupnp.model.action.ActionInvocation invocation) {
                Seek.this.success(new ActionInvocation(invocation));
            }

            @Override
            public void failure(org.jupnp.model.action.ActionInvocation invocation,
                                org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
                failed(invocation, operation, defaultMsg);
            }
        });
    }

    /**
     * The renderer accepted the seek; nothing more comes back.
     */
    public void success(ActionInvocation invocation) {
    }
}
