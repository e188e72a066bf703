// Stand-in for the vendor's jp.co.fujixerox.xcp.jniusb type USBEndpoint, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.jniusb;

public class USBEndpoint
{
    private jp.co.fujixerox.xcp.jniusb.USBEndpointDescriptor descriptor;

    public USBEndpoint()
    {
    }

    public jp.co.fujixerox.xcp.jniusb.USBEndpointDescriptor getDescriptor()
    {
        return descriptor;
    }

    public void interruptRead(byte[] arg0, int arg1) throws jp.co.fujixerox.xcp.jniusb.JNIUSBException
    {
        throw new jp.co.fujixerox.xcp.jniusb.JNIUSBException("USB access is not available (stand-in)", -1);
    }
}
