// Stand-in for the vendor's jp.co.fujixerox.xcp.jniusb type USBInterfaceInfo, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.jniusb;

public class USBInterfaceInfo
{
    private java.util.List<Object> altsettings = new java.util.ArrayList<>();

    public USBInterfaceInfo()
    {
    }

    public java.util.List<Object> getAltsettings()
    {
        return altsettings;
    }
}
