/*
 * Runs a DLNA control point on top of a bound Cling AndroidUpnpService. initConnection builds the
 * ServiceConnection, and once the service connects, it publishes a local MediaServer device,
 * registers the caller's RegistryListener and starts a search. Until then mControlPoint is null,
 * and every control method returns without acting. playRemoteUrl hands a URL to a renderer's
 * AVTransport and, on success, starts a once-per-second GetPositionInfo poll through a main-looper
 * Handler that reports to the supplied callback. The poll ends when stop or releasePositionLooper
 * increments positionGeneration, which makes any queued or in-flight poll stale.
 */
package cn.drarito.dlna.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.drarito.dlna.bean.DeviceInfo;
import cn.drarito.dlna.callback.DlnaPositionCallback;
import cn.drarito.dlna.dms.MediaServer;
import cn.drarito.dlna.utils.DlnaUtils;

import java.util.ArrayList;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.registry.RegistryListener;
import org.fourthline.cling.support.avtransport.callback.GetPositionInfo;
import org.fourthline.cling.support.avtransport.callback.Seek;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.renderingcontrol.callback.SetVolume;

public class DLNAManager {
    private Context mContext;
    private ServiceConnection mServiceConnection;

    private AndroidUpnpService mUpnpService = null;
    private MediaServer mediaServer = null;
    /**
     * Written only through setServerPrepared; the disconnect handler resets it to false.
     */
    private boolean isServerPrepared = false;
    private ControlPoint mControlPoint = null;
    /**
     * Devices recorded by addServiceDevices; entries are appended without any duplicate check.
     */
    private ArrayList<DeviceInfo> listServiceInfo ;
    private RegistryListener registryListener;
    private DlnaPositionCallback positionCallback;
    /**
     * Token for the position poll: each poll message carries the value that was current when its
     * chain began, so incrementing this field invalidates every chain started earlier.
     */
    private volatile int positionGeneration = 0;

    public DLNAManager(Context ctx,RegistryListener listener) {
        mContext = ctx;
        listServiceInfo = new ArrayList<>();
        registryListener = listener ;
        mServiceConnection = null ;
    }

    /**
     * Runs on the main looper. A message with what 1 carries the device in obj and the generation
     * in arg1; a message whose generation no longer matches positionGeneration is dropped, which
     * is how a cancelled poll ends even if a reply was already in flight.
     */
    private Handler getPositionHandler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    Device device = (Device) msg.obj;
                    if(msg.arg1 == positionGeneration)
                        getPosition(device);
                    break;
            }
        }
    };

    private void getPosition(final Device device){
        if(mControlPoint==null){
            return ;
        }
        final int generation = positionGeneration;
        Service service = device.findService(new UDAServiceType("AVTransport"));
        mControlPoint.execute(new GetPositionInfo(service) {
            @Override
            public void received(ActionInvocation actionInvocation,
                    PositionInfo positionInfo) {
                if(positionInfo!=null){
                    Log.d("itvapp","positionInfo="+positionInfo.toString());
                    // Both values are long seconds cast to int, and the remaining time is duration
                    // minus elapsed; for example, elapsed 30 and duration 200 report (30, 170,
                    // 200).
                    int elapsed = (int)positionInfo.getTrackElapsedSeconds();
                    int duration = (int)positionInfo.getTrackDurationSeconds();
                    positionCallback.onPositionFromDlna(elapsed,duration-elapsed,duration);
                    // Reschedules one second later with the generation captured when this poll
                    // began, so the chain continues only while that generation is current; a null
                    // positionInfo or a failure reply ends the chain, since neither posts a new
                    // message.
                    if(!(getPositionHandler==null)) {
                        Message msg = getPositionHandler.obtainMessage(1);
                        msg.obj = device;
                        msg.arg1 = generation;
                        getPositionHandler.sendMessageDelayed(msg, 1000);
                    }
                }
            }

            @Override
            public void failure(ActionInvocation actionInvocation,
                                UpnpResponse upnpResponse, String s) {

            }
        });
    }

    /**
     * Wraps the device with the name from getDeviceName and appends it to listServiceInfo.
     */
    public void addServiceDevices(Device device) {
        DeviceInfo info = new DeviceInfo();
        String name = getDeviceName(device);
        info.setName(name);
        info.setDevice(device);
        listServiceInfo.add(info);
    }

    /**
     * Sends the RenderingControl SetVolume action with progress passed unchanged as the volume
     * value; the outcome is only logged.
     */
    public void changeVolume(int progress , final Device device){
        if(mControlPoint==null){
            return ;
        }
        Service service = device.findService(new UDAServiceType("RenderingControl"));
        mControlPoint.execute(new SetVolume(service,progress) {
            @Override
            public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String s) {
                Log.d("itvapp","DLNA SetVolume failure");
            }
            @Override
            public void success(ActionInvocation actionInvocation) {
                super.success(actionInvocation);
                Log.d("itvapp","DLNA SetVolume success");
            }
        });
    }

    /**
     * Prefers the friendly name from the device details and falls back to getDisplayString when
     * the details or the friendly name are null.
     */
    public String getDeviceName(Device device) {
        String name;
        if(device.getDetails()!=null&&device.getDetails().getFriendlyName()!=null)
            name = device.getDetails().getFriendlyName();
        else
            name = device.getDisplayString();
        return name ;
    }

    /**
     * Stores the callback for the poll and captures the generation before sending, so a stop
     * issued while SetAVTransportURI is still pending makes the first poll message stale.
     */
    public void playRemoteUrl(final Device device,String url, String meta , DlnaPositionCallback callback) {
        if(mControlPoint==null){
            return ;
        }
        positionCallback = callback ;
        final int generation = positionGeneration;
        Service service = device.findService(new UDAServiceType("AVTransport"));
        mControlPoint.execute(new SetAVTransportURI(service,url,meta) {
            @Override
            public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String s) {
                Log.d("itvapp","play error:"+s);
            }
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                // Starts the poll immediately; getPosition then reschedules it every second.
                Message msg = getPositionHandler.obtainMessage(1);
                msg.obj= device ;
                msg.arg1 = generation;
                getPositionHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Ends any running position poll: the increment makes in-flight replies reschedule with a
     * stale generation, and clearing the Handler drops messages already queued.
     */
    public void releasePositionLooper(){
        positionGeneration++;
        if(getPositionHandler!=null)
            getPositionHandler.removeCallbacksAndMessages(null);
    }


    /**
     * progress is converted by DlnaUtils.toTimeString into the target passed to the AVTransport
     * Seek action; the outcome is only logged.
     */
    public void seek(int progress , final Device device){

        if(mControlPoint==null){
            return ;
        }
        Service service = device.findService(new UDAServiceType("AVTransport"));
        mControlPoint.execute(new Seek(service, DlnaUtils.toTimeString(progress)) {
            @Override
            public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String s) {
                Log.d("itvapp","DLNA seek failure");
            }
            @Override
            public void success(ActionInvocation actionInvocation) {
                super.success(actionInvocation);
                Log.d("itvapp","DLNA seek success");
            }
        });
    }

    public void stop(final Device device){
        if(mControlPoint==null){
            return ;
        }
        Service service = device.findService(new UDAServiceType("AVTransport"));
        mControlPoint.execute(new Stop(service) {
            @Override
            public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String s) {

            }
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }
        });
        // The poll is cancelled right after the Stop action is queued, without waiting for its
        // result, using the same steps as releasePositionLooper.
        positionGeneration++;
        if(getPositionHandler!=null)
            getPositionHandler.removeCallbacksAndMessages(null);
    }

    public ControlPoint getControlPoint() {
        return mControlPoint;
    }

    public MediaServer getMediaServer() {
        return mediaServer;
    }

    public ServiceConnection getServiceConnection() {
        return mServiceConnection;
    }

    public AndroidUpnpService getUpnpService() {
        return mUpnpService;
    }

    /**
     * Must be called before getServiceConnection is used for binding; until then that getter
     * returns null.
     */
    public void initConnection(){
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Log.d("itvapp.DLNA","onServiceConnected");
                setUpnpService((AndroidUpnpService) binder);
                // Setup runs only when no MediaServer exists, and onServiceDisconnected clears it,
                // so a reconnect repeats setup. A server set earlier through setMediaServer skips
                // this block and leaves mControlPoint null.
                if(mediaServer == null) {
                    try {
                        mediaServer = new MediaServer(mContext);

                        // The local server is registered with the Cling registry and added to
                        // listServiceInfo before the listener is attached and the search begins.
                        mUpnpService.getRegistry().addDevice(mediaServer.getDevice());
                        addServiceDevices(mediaServer.getDevice());
                        mUpnpService.getRegistry().addListener(registryListener);
                        mControlPoint = mUpnpService.getControlPoint();
                        mUpnpService.getControlPoint().search();
                    } catch (Exception e) {
                        // An exception leaves setup partial: mUpnpService stays set, and if it was
                        // thrown before mControlPoint was assigned, the control methods keep
                        // returning early.
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d("itvapp.DLNA","onServiceDisconnected");
                // Clearing the control point makes every control method a no-op until the service
                // connects again; listServiceInfo keeps its entries.
                mUpnpService = null;
                mControlPoint = null;
                mediaServer = null;
                setServerPrepared(false);
            }
        };

    }

    public boolean isServerPrepared() {
        return isServerPrepared;
    }

    public void setMediaServer(MediaServer server) {
        mediaServer = server;
    }

    public void setServerPrepared(boolean prepared) {
        isServerPrepared = prepared;
    }

    public void setUpnpService(AndroidUpnpService service) {
        mUpnpService = service;
    }

}
