// Stand-in for the vendor's jp.co.fujixerox._2009._06.ssm.management.csv type AuthInformation, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2009._06.ssm.management.csv;

public class AuthInformation
{

    public AuthInformation()
    {
    }
}
