// Stand-in for the vendor's jp.co.fujixerox.xcp.jniusb type Descriptor, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.jniusb;

public class Descriptor
{
    private Object bInterfaceNumber;
    private int idProduct;
    private int idVendor;

    public Descriptor()
    {
    }

    public Object getBInterfaceNumber()
    {
        return bInterfaceNumber;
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
