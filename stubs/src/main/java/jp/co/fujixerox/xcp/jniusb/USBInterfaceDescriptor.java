// Stand-in for the vendor's jp.co.fujixerox.xcp.jniusb type USBInterfaceDescriptor, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.jniusb;

public class USBInterfaceDescriptor
{
    private Object bInterfaceClass;
    private Object bInterfaceNumber;
    private Object bInterfaceProtocol;
    private Object bInterfaceSubClass;
    private Object bNumEndpoints;

    public USBInterfaceDescriptor()
    {
    }

    public Object getBInterfaceClass()
    {
        return bInterfaceClass;
    }

    public Object getBInterfaceNumber()
    {
        return bInterfaceNumber;
    }

    public Object getBInterfaceProtocol()
    {
        return bInterfaceProtocol;
    }

    public Object getBInterfaceSubClass()
    {
        return bInterfaceSubClass;
    }

    public Object getBNumEndpoints()
    {
        return bNumEndpoints;
    }
}
