// Stand-in for the vendor's jp.co.fujixerox.xcp.jniusb type USBInterface, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.jniusb;

public class USBInterface
{
    private jp.co.fujixerox.xcp.jniusb.Descriptor descriptor;
    private java.util.List<Object> endpoints = new java.util.ArrayList<>();

    public USBInterface()
    {
    }

    public jp.co.fujixerox.xcp.jniusb.Descriptor getDescriptor()
    {
        return descriptor;
    }

    public java.util.List<Object> getEndpoints()
    {
        return endpoints;
    }

    public void releaseInterface()
    {
    }

    public void claimInterface()
    {
    }

    public jp.co.fujixerox.xcp.jniusb.USBEndpoint getEndpoint(int arg0)
    {
        return null;
    }
}
