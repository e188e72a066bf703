// Stand-in for the vendor's jp.co.fujixerox.xcp.jniusb type USBDeviceRequest, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.jniusb;

public class USBDeviceRequest
{

    public USBDeviceRequest()
    {
    }

    public USBDeviceRequest(int arg0, int arg1, int arg2, int arg3, int arg4)
    {
    }
}
