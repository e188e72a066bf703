// Stand-in for the vendor's jp.co.fujixerox.xcp.security.authz type MFServicePermission, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.security.authz;

public class MFServicePermission extends java.security.BasicPermission
{

    public MFServicePermission(String arg0, String arg1)
    {
        super(arg0, arg1);
    }
}
