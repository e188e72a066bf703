// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type AccessTypeNameType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public enum AccessTypeNameType
{
    PANEL;

    public String value()
    {
        return name();
    }

    public static AccessTypeNameType fromValue(String v)
    {
        return valueOf(v);
    }
}
