// Stand-in for the vendor's jp.co.fujixerox.xcp.smartcardio type CardTerminals, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.smartcardio;

public enum CardTerminals
{
    State,
    ALL;

    public String value()
    {
        return name();
    }

    public static CardTerminals fromValue(String v)
    {
        return valueOf(v);
    }

    public static class State
    {

        public State()
        {
        }
    }
}
