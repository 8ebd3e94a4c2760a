/*
 * Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.SetAVTransportURI
 * (cling-support 2.1.x, not served by any registry). jUPnP's SetAVTransportURI sends the action.
 */
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/**
 * Gives an AVTransport service (instance 0) the URI to play, with its DIDL-Lite metadata.
 */
public abstract class SetAVTransportURI extends ActionCallback {

    public SetAVTransportURI(Service service, String uri, String metadata) {
        setDelegate(new org.jupnp.support.avtransport.callback.SetAVTransportURI(service.unwrap(), uri, metadata) {
            @Override
            public void success(org.jupnp.model.action.ActionInvocation invocation) {
                SetAVTransportURI.this.success(new ActionInvocation(invocation));
            }

            @Override
            public void failure(org.jupnp.model.action.ActionInvocation invocation,
                                org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
                failed(invocation, operation, defaultMsg);
            }
        });
    }

    /**
     * The renderer took the URI; nothing more comes back.
     */
    public void success(ActionInvocation invocation) {
    }
}
