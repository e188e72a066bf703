// Stand-in for the vendor's jp.co.fujixerox.xcp.accounting type Parameters, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.accounting;

public class Parameters
{

    public Parameters()
    {
    }

    public com.konicaminolta.service.extopenapi.TypeValueListListValueList get(String arg0)
    {
        return null;
    }
}
