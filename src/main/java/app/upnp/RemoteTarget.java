/*
 * Wraps a remote playback target that is either a UPnP Device or a ServerInfo service, with mode
 * recording which one is active. The select methods switch mode and set the matching field,
 * leaving the other field as it was. equals and hashCode look only at mode and the active field,
 * and enabled takes no part in either.
 */
package app.upnp;

import java.io.Serializable;
import java.util.Objects;

import org.fourthline.cling.model.meta.Device;

import telvirix.ServerInfo;

public class RemoteTarget implements Serializable {
    public Device device;
    public ServerInfo service;
    /**
     * equals and hashCode treat any value other than MODE_DEVICE as service mode, and setMode does
     * not check the value.
     */
    public int mode;
    public boolean enabled = false;

    public static final int MODE_DEVICE = 0;
    public static final int MODE_SERVICE = 1;

    public RemoteTarget(Device device) {
        this.device = device;
        setMode(MODE_DEVICE);
    }

    /**
     * The previous service is kept, so two targets with the same device compare equal even if
     * their leftover services differ.
     */
    public void selectDevice(Device device) {
        setMode(MODE_DEVICE);
        this.device = device;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        RemoteTarget other = (RemoteTarget) object;
        if (mode != other.mode) {
            return false;
        }
        // The shared mode decides which field is compared. The field that mode does not select
        // is ignored.
        if (other.mode == MODE_DEVICE) {
            return Objects.equals(device, other.device);
        } else {
            return Objects.equals(service, other.service);
        }
    }

    @Override
    public int hashCode() {
        // ServerInfo.equals compares toString(), so its text is hashed.
        return Objects.hash(mode, mode == MODE_DEVICE ? device : String.valueOf(service));
    }

    public void selectService(ServerInfo service) {
        setMode(MODE_SERVICE);
        this.service = service;
    }

    public RemoteTarget(ServerInfo service) {
        this.service = service;
        setMode(MODE_SERVICE);
    }

    public Device getDevice() {
        return this.device;
    }

    public ServerInfo getService() {
        return this.service;
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * Final, so the constructors' call to it cannot reach a subclass override.
     */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
