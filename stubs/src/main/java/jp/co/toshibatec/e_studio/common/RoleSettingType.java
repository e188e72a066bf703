// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type RoleSettingType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class RoleSettingType
{
    private String description;
    private String name;
    private java.util.List<jp.co.toshibatec.e_studio.common.PrivilegeType> privilege = new java.util.ArrayList<>();
    private jp.co.toshibatec.e_studio.common.RoleTypeNameType type;

    public RoleSettingType()
    {
    }

    public void setDescription(String value)
    {
        this.description = value;
    }

    public void setName(String value)
    {
        this.name = value;
    }

    public java.util.List<jp.co.toshibatec.e_studio.common.PrivilegeType> getPrivilege()
    {
        return privilege;
    }

    public void setType(jp.co.toshibatec.e_studio.common.RoleTypeNameType value)
    {
        this.type = value;
    }
}
