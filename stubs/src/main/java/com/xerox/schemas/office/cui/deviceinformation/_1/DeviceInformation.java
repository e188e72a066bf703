// Stand-in for the vendor's com.xerox.schemas.office.cui.deviceinformation._1 type DeviceInformation, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.office.cui.deviceinformation._1;

public class DeviceInformation
{
    public static final DeviceInformation EIP = new DeviceInformation();
    public static final DeviceInformation Version = new DeviceInformation();
    public static final DeviceInformation EIPBrowsers = new DeviceInformation();
    public static final DeviceInformation EIPBrowserInfo = new DeviceInformation();
    public static final DeviceInformation EIPBrowsersSupported = new DeviceInformation();
    private com.xerox.schemas.office.cui.deviceinformation._1.Device device;
    private Object eIP;
    private java.lang.String version;

    public DeviceInformation()
    {
    }

    public com.xerox.schemas.office.cui.deviceinformation._1.Device getDevice()
    {
        return device;
    }

    public Object getEIP()
    {
        return eIP;
    }

    public java.lang.String getVersion()
    {
        return version;
    }
}
