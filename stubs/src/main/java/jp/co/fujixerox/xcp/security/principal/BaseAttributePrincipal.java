// Stand-in for the vendor's jp.co.fujixerox.xcp.security.principal type BaseAttributePrincipal, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.security.principal;

public class BaseAttributePrincipal implements java.security.Principal
{
    private final String name;
    private final java.util.Map attribute;

    public BaseAttributePrincipal(String arg0, java.util.Map arg1)
    {
        this.name = arg0;
        this.attribute = arg1;
    }

    public String getName()
    {
        return name;
    }

    public java.util.Map getAttribute()
    {
        return attribute;
    }
}
