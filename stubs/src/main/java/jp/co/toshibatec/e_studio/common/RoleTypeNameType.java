// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type RoleTypeNameType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public enum RoleTypeNameType
{
    ADMIN;

    public String value()
    {
        return name();
    }

    public static RoleTypeNameType fromValue(String v)
    {
        return valueOf(v);
    }
}
