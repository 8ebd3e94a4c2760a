/*
 * Stand-in for Cling's org.fourthline.cling.android.AndroidUpnpServiceImpl (cling-core 2.1.x, not
 * served by any registry). The UPnP work is done by a jUPnP UpnpServiceImpl running inside it.
 */
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;

/**
 * Runs the UPnP stack while something is bound to it: created starts it (which binds the network
 * sockets and sends a first search), destroyed shuts it down.
 */
public class AndroidUpnpServiceImpl extends Service {

    protected UpnpService upnpService;
    protected Binder binder = new Binder();

    private Registry registry;
    private ControlPoint controlPoint;

    @Override
    public void onCreate() {
        super.onCreate();
        upnpService = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        upnpService.startup();
        registry = new Registry(upnpService.getRegistry());
        controlPoint = new ControlPoint(upnpService.getControlPoint(), registry);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }

    /**
     * The binder handed to clients; it gives them this service's registry and control point.
     */
    protected class Binder extends android.os.Binder implements AndroidUpnpService {

        @Override
        public Registry getRegistry() {
            return registry;
        }

        @Override
        public ControlPoint getControlPoint() {
            return controlPoint;
        }
    }
}
