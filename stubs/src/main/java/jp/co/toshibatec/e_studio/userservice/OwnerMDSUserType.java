// Stand-in for the vendor's jp.co.toshibatec.e_studio.userservice type OwnerMDSUserType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.userservice;

public class OwnerMDSUserType extends jp.co.toshibatec.e_studio.userservice.OwnerType
{
    private String userName;

    public OwnerMDSUserType()
    {
    }

    public void setUserName(String value)
    {
        this.userName = value;
    }
}
