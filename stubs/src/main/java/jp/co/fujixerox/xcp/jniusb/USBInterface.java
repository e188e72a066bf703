// Stand-in for the vendor's jp.co.fujixerox.xcp.jniusb type USBInterface, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.jniusb;

public class USBInterface
{
    private jp.co.fujixerox.xcp.jniusb.USBInterfaceDescriptor descriptor;
    private java.util.List<Object> endpoints = new java.util.ArrayList<>();

    public USBInterface()
    {
    }

    public jp.co.fujixerox.xcp.jniusb.USBInterfaceDescriptor getDescriptor()
    {
        return descriptor;
    }

    public java.util.List<Object> getEndpoints()
    {
        return endpoints;
    }

    public void releaseInterface() throws jp.co.fujixerox.xcp.jniusb.JNIUSBException
    {
    }

    public void claimInterface() throws jp.co.fujixerox.xcp.jniusb.JNIUSBException
    {
    }

    public jp.co.fujixerox.xcp.jniusb.USBEndpoint getEndpoint(int arg0)
    {
        return null;
    }
}
