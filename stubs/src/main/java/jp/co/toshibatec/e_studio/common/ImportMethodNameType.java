// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type ImportMethodNameType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public enum ImportMethodNameType
{
    OVERWRITE;

    public String value()
    {
        return name();
    }

    public static ImportMethodNameType fromValue(String v)
    {
        return valueOf(v);
    }
}
