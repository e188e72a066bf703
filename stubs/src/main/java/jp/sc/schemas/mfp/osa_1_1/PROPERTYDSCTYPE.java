// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type PROPERTYDSCTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class PROPERTYDSCTYPE
{
    private jp.sc.schemas.mfp.osa_1_1.AllowedValueList allowedValueList;
    private java.lang.String sysName;
    private java.lang.String value;

    public PROPERTYDSCTYPE()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.AllowedValueList getAllowedValueList()
    {
        return allowedValueList;
    }

    public java.lang.String getSysName()
    {
        return sysName;
    }

    public java.lang.String getValue()
    {
        return value;
    }
}
