// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type RoleAuthenticationSettingType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

public class RoleAuthenticationSettingType
{
    private Object lDAPServer;

    public RoleAuthenticationSettingType()
    {
    }

    public void setLDAPServer(Object value)
    {
        this.lDAPServer = value;
    }
}
