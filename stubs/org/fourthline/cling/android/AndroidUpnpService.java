/*
 * Stand-in for Cling's org.fourthline.cling.android.AndroidUpnpService (cling-core 2.1.x, not
 * served by any registry).
 */
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/**
 * What binding to AndroidUpnpServiceImpl gives: the IBinder passed to onServiceConnected is one.
 */
public interface AndroidUpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();
}
