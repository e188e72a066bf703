// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type PrivilegeType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class PrivilegeType
{
    private String name;
    private java.util.List<jp.co.toshibatec.e_studio.common.NameEnableType> permission = new java.util.ArrayList<>();

    public PrivilegeType()
    {
    }

    public void setName(String value)
    {
        this.name = value;
    }

    public java.util.List<jp.co.toshibatec.e_studio.common.NameEnableType> getPermission()
    {
        return permission;
    }
}
