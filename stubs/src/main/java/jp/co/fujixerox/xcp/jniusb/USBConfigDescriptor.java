// Stand-in for the vendor's jp.co.fujixerox.xcp.jniusb type USBConfigDescriptor, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.jniusb;

public class USBConfigDescriptor
{
    private java.util.List<Object> interfaces = new java.util.ArrayList<>();

    public USBConfigDescriptor()
    {
    }

    public java.util.List<Object> getInterfaces()
    {
        return interfaces;
    }
}
