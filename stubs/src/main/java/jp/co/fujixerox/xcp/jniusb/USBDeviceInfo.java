// Stand-in for the vendor's jp.co.fujixerox.xcp.jniusb type USBDeviceInfo, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.jniusb;

public class USBDeviceInfo
{
    private jp.co.fujixerox.xcp.jniusb.USBDeviceDescriptor descriptor;

    public USBDeviceInfo()
    {
    }

    public jp.co.fujixerox.xcp.jniusb.USBDeviceDescriptor getDescriptor()
    {
        return descriptor;
    }
}
