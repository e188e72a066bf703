// Stand-in for the vendor's jp.co.fujixerox.xcp.accounting type UserPasswordCredential, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.accounting;

public class UserPasswordCredential
{
    private Object username;

    public UserPasswordCredential()
    {
    }

    public Object getUsername()
    {
        return username;
    }
}
