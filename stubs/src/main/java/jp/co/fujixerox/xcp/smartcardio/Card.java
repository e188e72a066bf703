// Stand-in for the vendor's jp.co.fujixerox.xcp.smartcardio type Card, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.smartcardio;

/**
 * Every method here returns null or does nothing, so no channel, ATR, attributes or control
 * response ever comes back.
 */
public class Card
{

    public Card()
    {
    }

    public jp.co.fujixerox.xcp.smartcardio.ATR getATR()
    {
        return null;
    }

    public String getProtocol()
    {
        return null;
    }

    public jp.co.fujixerox.xcp.smartcardio.CardChannel getBasicChannel()
    {
        return null;
    }

    public jp.co.fujixerox.xcp.smartcardio.CardChannel openLogicalChannel() throws jp.co.fujixerox.xcp.smartcardio.CardException
    {
        return null;
    }

    public void beginExclusive() throws jp.co.fujixerox.xcp.smartcardio.CardException
    {
    }

    public void endExclusive() throws jp.co.fujixerox.xcp.smartcardio.CardException
    {
    }

    public byte[] transmitControlCommand(int arg0, byte[] arg1) throws jp.co.fujixerox.xcp.smartcardio.CardException
    {
        return null;
    }

    public void disconnect(boolean arg0) throws jp.co.fujixerox.xcp.smartcardio.CardException
    {
    }

    public jp.co.fujixerox.xcp.smartcardservice.CardServiceAttributes getAttributes()
    {
        return null;
    }

    public String toString()
    {
        return null;
    }
}
