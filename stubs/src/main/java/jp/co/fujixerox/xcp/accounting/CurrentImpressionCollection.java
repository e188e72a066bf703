// Stand-in for the vendor's jp.co.fujixerox.xcp.accounting type CurrentImpressionCollection, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.accounting;

public class CurrentImpressionCollection
{

    public CurrentImpressionCollection()
    {
    }

    public int getCurrentImpression(jp.co.fujixerox.xcp.accounting.Feature arg0)
    {
        return 0;
    }

    public Object setCurrentImpression(jp.co.fujixerox.xcp.accounting.Feature arg0, int arg1)
    {
        return null;
    }
}
