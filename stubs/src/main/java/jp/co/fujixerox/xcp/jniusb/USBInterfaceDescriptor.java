// Stand-in for the vendor's jp.co.fujixerox.xcp.jniusb type USBInterfaceDescriptor, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.jniusb;

public class USBInterfaceDescriptor
{
    private int bInterfaceClass;
    private int bInterfaceNumber;
    private int bInterfaceProtocol;
    private int bInterfaceSubClass;
    private int bNumEndpoints;

    public USBInterfaceDescriptor()
    {
    }

    public int getBInterfaceClass()
    {
        return bInterfaceClass;
    }

    public int getBInterfaceNumber()
    {
        return bInterfaceNumber;
    }

    public int getBInterfaceProtocol()
    {
        return bInterfaceProtocol;
    }

    public int getBInterfaceSubClass()
    {
        return bInterfaceSubClass;
    }

    public int getBNumEndpoints()
    {
        return bNumEndpoints;
    }
}
