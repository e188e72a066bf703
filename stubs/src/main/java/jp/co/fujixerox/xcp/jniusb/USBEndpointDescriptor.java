// Stand-in for the vendor's jp.co.fujixerox.xcp.jniusb type USBEndpointDescriptor, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.jniusb;

public class USBEndpointDescriptor
{
    private Object bDescriptorType;
    private Object bEndpointAddress;
    private Object bInterval;
    private Object bmAttributes;
    private Object wMaxPacketSize;

    public USBEndpointDescriptor()
    {
    }

    public Object getBDescriptorType()
    {
        return bDescriptorType;
    }

    public Object getBEndpointAddress()
    {
        return bEndpointAddress;
    }

    public Object getBInterval()
    {
        return bInterval;
    }

    public Object getBmAttributes()
    {
        return bmAttributes;
    }

    public Object getWMaxPacketSize()
    {
        return wMaxPacketSize;
    }
}
