// Stand-in for the vendor's jp.co.fujixerox.xcp.jniusb type USBDeviceDescriptor, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.jniusb;

public class USBDeviceDescriptor
{
    private int idProduct;
    private int idVendor;

    public USBDeviceDescriptor()
    {
    }

    public int getIdProduct()
    {
        return idProduct;
    }

    public int getIdVendor()
    {
        return idVendor;
    }
}
