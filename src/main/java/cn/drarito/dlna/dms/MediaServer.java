/*
 * Builds a UPnP MediaServer device for the app. The constructor derives a stable identity and
 * description, binds two annotated services to managers, and passes the resulting jupnp device to
 * the LocalDevice type that getDevice returns. ContentDirectory answers browse calls with at most
 * the root folder, so a control point sees an empty server.
 */
package cn.drarito.dlna.dms;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.fourthline.cling.model.meta.LocalDevice;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;

/**
 * The app's own UPnP MediaServer (DMS) device, with the ContentDirectory and ConnectionManager
 * services the device type requires. The app shares no local media, so its content directory is an
 * empty root folder.
 */
public class MediaServer {
    private final LocalDevice device;

    /**
     * The device is named after the app and keeps one UDN per app and device.
     */
    @SuppressWarnings("unchecked")
    public MediaServer(Context context) throws Exception {
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // nameUUIDFromBytes makes a name-based UUID, so the same package name and ANDROID_ID give
        // the same UDN on every start, and control points see one device rather than a new one per
        // launch.
        UDN udn = new UDN(UUID.nameUUIDFromBytes((context.getPackageName() + ":MediaServer:" + androidId)
                .getBytes(StandardCharsets.UTF_8)));
        DeviceDetails details = new DeviceDetails(appName + " (" + Build.MODEL + ")",
                new ManufacturerDetails(Build.MANUFACTURER), new ModelDetails("MediaServer", appName + " media server", "1"));

        // The binder reads the service's UPnP actions and state variables from the class
        // annotations; the manager set on the next line is how the service reaches a
        // ContentDirectory instance when an action is invoked.
        LocalService<ContentDirectory> contentDirectory = new AnnotationLocalServiceBinder().read(ContentDirectory.class);
        contentDirectory.setManager(new DefaultServiceManager<>(contentDirectory, ContentDirectory.class));
        LocalService<ConnectionManagerService> connectionManager = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        connectionManager.setManager(new DefaultServiceManager<>(connectionManager, ConnectionManagerService.class));

        // UDADeviceType with "MediaServer" and version 1 gives the standard MediaServer:1 device
        // type.
        device = new LocalDevice(new org.jupnp.model.meta.LocalDevice(new DeviceIdentity(udn),
                new UDADeviceType("MediaServer", 1), details, new LocalService[]{contentDirectory, connectionManager}));
    }

    public LocalDevice getDevice() {
        return device;
    }

    /**
     * ContentDirectory with only the root folder ("0"), which holds nothing.
     */
    public static class ContentDirectory extends AbstractContentDirectoryService {

        @Override
        public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
                                   long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
            // Only the root id "0" exists; any other id, including null, is answered with
            // NO_SUCH_OBJECT.
            if (!"0".equals(objectID)) {
                throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
            }
            DIDLContent content = new DIDLContent();
            // BrowseMetadata returns the root itself, with parent "-1" and child count 0;
            // BrowseDirectChildren leaves the content empty because the root has no children. The
            // filter, paging and sort arguments are not used.
            if (browseFlag == BrowseFlag.METADATA) {
                content.addContainer(new Container("0", "-1", "Root", null,
                        new DIDLObject.Class("object.container.storageFolder"), 0));
            }
            try {
                // The same count is given as both the returned number and the total matches: 1 for
                // a metadata browse, 0 for a children browse.
                int count = content.getContainers().size();
                return new BrowseResult(new DIDLParser().generate(content), count, count);
            } catch (Exception e) {
                // A failure to generate the DIDL-Lite XML reaches the control point as
                // CANNOT_PROCESS with the exception text.
                throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
            }
        }
    }
}
