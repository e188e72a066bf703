// Stand-in for the vendor's jp.co.fujixerox.xcp.security.authz type AuthzPolicySpi, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.security.authz;

public class AuthzPolicySpi
{

    public AuthzPolicySpi()
    {
    }
}
