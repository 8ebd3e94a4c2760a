/*
 * Stand-in for Cling's org.fourthline.cling.model.action.ActionInvocation (cling-core 2.1.x, not
 * served by any registry). It carries the jUPnP invocation it stands for.
 */
package org.fourthline.cling.model.action;

/**
 * One call of a UPnP action with its input and output values.
 */
public class ActionInvocation {

    private final org.jupnp.model.action.ActionInvocation<?> invocation;

    public ActionInvocation(org.jupnp.model.action.ActionInvocation<?> invocation) {
        this.invocation = invocation;
    }

    @Override
    public String toString() {
        return invocation.toString();
    }
}
