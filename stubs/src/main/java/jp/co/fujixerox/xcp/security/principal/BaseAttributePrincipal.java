// Stand-in for the vendor's jp.co.fujixerox.xcp.security.principal type BaseAttributePrincipal, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.security.principal;

public class BaseAttributePrincipal
{

    public BaseAttributePrincipal()
    {
    }

    public BaseAttributePrincipal(String arg0, java.util.Map arg1)
    {
    }
}
