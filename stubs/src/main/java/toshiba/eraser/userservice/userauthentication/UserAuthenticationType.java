// Stand-in for the vendor's toshiba.eraser.userservice.userauthentication type UserAuthenticationType, which no package registry serves.
// It holds only the members this project calls.

package toshiba.eraser.userservice.userauthentication;

/** Its fields are bound as the elements of the SOAP message. */
@jakarta.xml.bind.annotation.XmlAccessorType(jakarta.xml.bind.annotation.XmlAccessType.FIELD)
public class UserAuthenticationType
{
    private String loginName;
    private String password;

    public UserAuthenticationType()
    {
    }

    public String getLoginName()
    {
        return loginName;
    }

    public String getPassword()
    {
        return password;
    }

    public void setLoginName(String value)
    {
        this.loginName = value;
    }

    public void setPassword(String value)
    {
        this.password = value;
    }
}
