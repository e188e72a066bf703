// Stand-in for the vendor's jp.co.toshibatec.e_studio.userservice type OwnerUserType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.userservice;

public class OwnerUserType extends jp.co.toshibatec.e_studio.userservice.OwnerType
{
    private String iD;

    public OwnerUserType()
    {
    }

    public void setID(String value)
    {
        this.iD = value;
    }
}
