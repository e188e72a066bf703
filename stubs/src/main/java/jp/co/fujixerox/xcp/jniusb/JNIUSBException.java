// Stand-in for the vendor's jp.co.fujixerox.xcp.jniusb type JNIUSBException, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.jniusb;

public class JNIUSBException extends java.lang.Exception
{
    private Object errNo;

    public JNIUSBException()
    {
    }

    public Object getErrNo()
    {
        return errNo;
    }
}
