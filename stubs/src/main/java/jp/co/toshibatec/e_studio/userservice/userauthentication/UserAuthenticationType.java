// Stand-in for the vendor's jp.co.toshibatec.e_studio.userservice.userauthentication type UserAuthenticationType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.userservice.userauthentication;

public class UserAuthenticationType
{
    private String loginName;
    private String password;

    public UserAuthenticationType()
    {
    }

    public void setLoginName(String value)
    {
        this.loginName = value;
    }

    public void setPassword(String value)
    {
        this.password = value;
    }

    public String getLoginName()
    {
        return loginName;
    }

    public String getPassword()
    {
        return password;
    }
}
