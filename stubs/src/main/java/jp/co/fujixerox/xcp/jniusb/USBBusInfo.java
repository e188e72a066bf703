// Stand-in for the vendor's jp.co.fujixerox.xcp.jniusb type USBBusInfo, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.jniusb;

public class USBBusInfo
{
    private java.util.List<Object> devices = new java.util.ArrayList<>();

    public USBBusInfo()
    {
    }

    public java.util.List<Object> getDevices()
    {
        return devices;
    }
}
