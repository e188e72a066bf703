// Stand-in for the vendor's jp.co.fujixerox.xcp.smartcardservice type AuthInfo, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.smartcardservice;

public class AuthInfo
{

    public AuthInfo()
    {
    }
}
