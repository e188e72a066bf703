// Stand-in for the vendor's jp.co.fujixerox.xcp.jniusb type USBCore, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.jniusb;

/**
 * The stand-in sees no USB bus: it lists no busses and finds no device.
 */
public class USBCore
{
    private USBCore()
    {
    }

    public static java.util.List<Object> getBusses()
    {
        return new java.util.ArrayList<>();
    }

    public static jp.co.fujixerox.xcp.jniusb.USBDeviceInfo findDevice(int arg0, int arg1)
    {
        return null;
    }
}
