// Stand-in for the vendor's jp.co.fujixerox.xcp.jniusb type USBDevice, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.jniusb;

/**
 * Stub USB device: open always throws JNIUSBException with errNo -1, where the library opens the
 * device, and the USBDeviceInfo constructor ignores its argument.
 */
public class USBDevice
{
    private jp.co.fujixerox.xcp.jniusb.USBConfigDescriptor configuration;
    private java.util.List<Object> configurations = new java.util.ArrayList<>();
    private java.lang.String name;

    public USBDevice()
    {
    }

    public USBDevice(jp.co.fujixerox.xcp.jniusb.USBDeviceInfo arg0)
    {
    }

    public void setConfiguration(jp.co.fujixerox.xcp.jniusb.USBConfigDescriptor value)
    {
        this.configuration = value;
    }

    public java.util.List<Object> getConfigurations()
    {
        return configurations;
    }

    public java.lang.String getName()
    {
        return name;
    }

    public boolean IsOpenDevice() throws jp.co.fujixerox.xcp.jniusb.JNIUSBException
    {
        return false;
    }

    public void close() throws jp.co.fujixerox.xcp.jniusb.JNIUSBException
    {
    }

    public void open() throws jp.co.fujixerox.xcp.jniusb.JNIUSBException
    {
        throw new jp.co.fujixerox.xcp.jniusb.JNIUSBException("USB access is not available (stand-in)", -1);
    }

    public void reset() throws jp.co.fujixerox.xcp.jniusb.JNIUSBException
    {
    }

    public jp.co.fujixerox.xcp.jniusb.USBInterface getInterface(jp.co.fujixerox.xcp.jniusb.USBInterfaceDescriptor arg0) throws jp.co.fujixerox.xcp.jniusb.JNIUSBException
    {
        return null;
    }

    public void controlMessage(jp.co.fujixerox.xcp.jniusb.USBDeviceRequest arg0) throws jp.co.fujixerox.xcp.jniusb.JNIUSBException
    {
    }
}
