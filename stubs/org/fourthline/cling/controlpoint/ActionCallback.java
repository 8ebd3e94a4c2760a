/*
 * Stand-in for Cling's org.fourthline.cling.controlpoint.ActionCallback (cling-core 2.1.x, not
 * served by any registry). Each subclass builds the matching jUPnP callback, which sends the action,
 * and hands its replies on to this object.
 */
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

/**
 * One action to run on a device through ControlPoint.execute. The reply comes back on one of
 * jUPnP's worker threads.
 */
public abstract class ActionCallback {

    private org.jupnp.controlpoint.ActionCallback delegate;

    /**
     * Sets the jUPnP callback that sends this action; subclasses call it from their constructor.
     */
    protected void setDelegate(org.jupnp.controlpoint.ActionCallback delegate) {
        this.delegate = delegate;
    }

    org.jupnp.controlpoint.ActionCallback getDelegate() {
        return delegate;
    }

    /**
     * Hands a jUPnP failure on to failure(...); the response is null when the device was not
     * reached at all.
     */
    protected void failed(org.jupnp.model.action.ActionInvocation<?> invocation,
                          org.jupnp.model.message.UpnpResponse response, String defaultMsg) {
        failure(new ActionInvocation(invocation),
                response == null ? null : new UpnpResponse(response), defaultMsg);
    }

    /**
     * The action failed; defaultMsg says why in words.
     */
    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
