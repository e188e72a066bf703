// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type LogNameType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public enum LogNameType
{
    PRINT,
    SCAN,
    FAX_SENT;

    public String value()
    {
        return name();
    }

    public static LogNameType fromValue(String v)
    {
        return valueOf(v);
    }
}
