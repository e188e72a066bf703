// Stand-in for the vendor's jp.co.fujixerox.xcp.jniusb type JNIUSBException, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.jniusb;

public class JNIUSBException extends java.lang.Exception
{
    private final int errNo;

    public JNIUSBException(String arg0, int arg1)
    {
        super(arg0);
        this.errNo = arg1;
    }

    public int getErrNo()
    {
        return errNo;
    }
}
