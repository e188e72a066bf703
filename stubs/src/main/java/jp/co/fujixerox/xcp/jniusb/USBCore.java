// Stand-in for the vendor's jp.co.fujixerox.xcp.jniusb type USBCore, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.jniusb;

public class USBCore
{
    private java.util.List<Object> busses = new java.util.ArrayList<>();

    public USBCore()
    {
    }

    public java.util.List<Object> getBusses()
    {
        return busses;
    }

    public jp.co.fujixerox.xcp.jniusb.USBDeviceInfo findDevice(int arg0, int arg1)
    {
        return null;
    }
}
