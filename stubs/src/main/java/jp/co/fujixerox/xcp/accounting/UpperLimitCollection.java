// Stand-in for the vendor's jp.co.fujixerox.xcp.accounting type UpperLimitCollection, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.accounting;

public class UpperLimitCollection
{

    public UpperLimitCollection()
    {
    }

    public int getUpperLimit(jp.co.fujixerox.xcp.accounting.Feature arg0)
    {
        return 0;
    }

    public Object setUpperLimit(jp.co.fujixerox.xcp.accounting.Feature arg0, int arg1)
    {
        return null;
    }
}
