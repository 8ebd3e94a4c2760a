/*
 * Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.GetPositionInfo
 * (cling-support 2.1.x, not served by any registry). jUPnP's GetPositionInfo sends the action and
 * reads the reply.
 */
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.PositionInfo;

/**
 * Asks an AVTransport service (instance 0) where playback is.
 */
public abstract class GetPositionInfo extends ActionCallback {

    public GetPositionInfo(Service service) {
        setDelegate(new org.jupnp.support.avtransport.callback.GetPositionInfo(service.unwrap()) {
            @Override
            public void received(org.jupnp.model.action.ActionInvocation<?> invocation,
                                 org.jupnp.support.model.PositionInfo positionInfo) {
                GetPositionInfo.this.received(new ActionInvocation(invocation), new PositionInfo(positionInfo));
            }

            @Override
            public void failure(org.jupnp.model.action.ActionInvocation invocation,
                                org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
                failed(invocation, operation, defaultMsg);
            }
        });
    }

    /**
     * The renderer answered with its position.
     */
    public abstract void received(ActionInvocation invocation, PositionInfo positionInfo);
}
