// Stand-in for the vendor's jp.co.fujixerox.xcp.smartcardio type CardTerminals, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.smartcardio;

public abstract class CardTerminals
{
    public enum State
    {
        ALL,
        CARD_PRESENT,
        CARD_ABSENT,
        CARD_INSERTION,
        CARD_REMOVAL
    }

    protected CardTerminals()
    {
    }

    public abstract java.util.List list(jp.co.fujixerox.xcp.smartcardio.CardTerminals.State arg0) throws jp.co.fujixerox.xcp.smartcardio.CardException;

    public abstract boolean waitForChange(long arg0) throws jp.co.fujixerox.xcp.smartcardio.CardException;
}
