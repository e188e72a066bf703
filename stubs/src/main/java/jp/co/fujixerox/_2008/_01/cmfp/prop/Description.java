// Stand-in for the vendor's jp.co.fujixerox._2008._01.cmfp.prop type Description, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2008._01.cmfp.prop;

public class Description
{
    private Object copyright;
    private int id;
    private java.lang.String version;

    public Description()
    {
    }

    public Object getCopyright()
    {
        return copyright;
    }

    public int getId()
    {
        return id;
    }

    public java.lang.String getVersion()
    {
        return version;
    }
}
