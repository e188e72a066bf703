// Stand-in for the vendor's jp.co.fujixerox.xcp.jniusb type USBEndpointDescriptor, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.jniusb;

public class USBEndpointDescriptor
{
    private int bDescriptorType;
    private int bEndpointAddress;
    private int bInterval;
    private int bmAttributes;
    private int wMaxPacketSize;

    public USBEndpointDescriptor()
    {
    }

    public int getBDescriptorType()
    {
        return bDescriptorType;
    }

    public int getBEndpointAddress()
    {
        return bEndpointAddress;
    }

    public int getBInterval()
    {
        return bInterval;
    }

    public int getBmAttributes()
    {
        return bmAttributes;
    }

    public int getWMaxPacketSize()
    {
        return wMaxPacketSize;
    }
}
