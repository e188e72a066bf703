// Stand-in for the vendor's jp.co.fujixerox.xcp.java.security.auth.login.Configuration type Parameters, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.java.security.auth.login.Configuration;

public class Parameters
{

    public Parameters()
    {
    }
}
