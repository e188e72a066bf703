// Stand-in for the vendor's jp.co.fujixerox.xcp.smartcardio type CardException, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.smartcardio;

public class CardException extends java.lang.Exception
{

    public CardException()
    {
    }

    public CardException(String arg0)
    {
        super(arg0);
    }
}
