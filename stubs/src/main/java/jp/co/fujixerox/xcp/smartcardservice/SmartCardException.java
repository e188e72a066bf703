// Stand-in for the vendor's jp.co.fujixerox.xcp.smartcardservice type SmartCardException, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.smartcardservice;

public class SmartCardException extends java.lang.Exception
{

    public SmartCardException()
    {
    }

    public SmartCardException(String arg0, jp.co.fujixerox.xcp.smartcardio.CardException arg1)
    {
        super(arg0);
    }
}
