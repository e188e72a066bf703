// Stand-in for the vendor's jp.co.fujixerox.xcp.smartcardio type CardChannel, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.smartcardio;

public class CardChannel
{

    public CardChannel()
    {
    }

    public jp.co.fujixerox.xcp.smartcardio.Card getCard()
    {
        return null;
    }

    public int getChannelNumber()
    {
        return 0;
    }

    public jp.co.fujixerox.xcp.smartcardio.ResponseAPDU transmit(jp.co.fujixerox.xcp.smartcardio.CommandAPDU arg0) throws jp.co.fujixerox.xcp.smartcardio.CardException
    {
        return null;
    }

    public int transmit(java.nio.ByteBuffer arg0, java.nio.ByteBuffer arg1) throws jp.co.fujixerox.xcp.smartcardio.CardException
    {
        return 0;
    }

    public void close() throws jp.co.fujixerox.xcp.smartcardio.CardException
    {
    }
}
