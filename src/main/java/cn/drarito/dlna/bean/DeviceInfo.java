/*
 * Pairs a Cling Device with a display name, as DLNAManager.addServiceDevices fills it; the
 * no-argument constructor leaves both fields null until the setters are called.
 */
package cn.drarito.dlna.bean;

import org.fourthline.cling.model.meta.Device;

public class DeviceInfo
{
    private Device device;
    private String name;

    public DeviceInfo(Device device, String name)
    {
        this.device = device;
        this.name = name;
    }

    public DeviceInfo()
    {
        this.device = null;
        this.name = null;
    }

    public Device getDevice()
    {
        return this.device;
    }

    public String getName()
    {
        return this.name;
    }

    public void setDevice(Device device)
    {
        this.device = device;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
