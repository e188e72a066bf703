// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type PROPERTYTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class PROPERTYTYPE implements java.io.Serializable
{
    private String sysName;
    private String value;

    public PROPERTYTYPE()
    {
    }

    public String getSysName()
    {
        return sysName;
    }

    public void setSysName(String value)
    {
        this.sysName = value;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
