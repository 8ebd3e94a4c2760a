/*
 * Stand-in for Cling's org.fourthline.cling.support.model.PositionInfo (cling-support 2.1.x, not
 * served by any registry). It is jUPnP's PositionInfo under Cling's name.
 */
package org.fourthline.cling.support.model;

/**
 * Where a renderer is in its current track: track, duration and elapsed time.
 */
public class PositionInfo extends org.jupnp.support.model.PositionInfo {

    /**
     * A copy of the position info jUPnP read from a GetPositionInfo reply.
     */
    public PositionInfo(org.jupnp.support.model.PositionInfo info) {
        super(info, info.getRelTime(), info.getAbsTime());
    }
}
