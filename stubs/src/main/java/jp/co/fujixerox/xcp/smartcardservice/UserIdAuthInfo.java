// Stand-in for the vendor's jp.co.fujixerox.xcp.smartcardservice type UserIdAuthInfo, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.smartcardservice;

public class UserIdAuthInfo extends jp.co.fujixerox.xcp.smartcardservice.AuthInfo
{

    public UserIdAuthInfo()
    {
    }
}
