// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type LIMITSTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class LIMITSTYPE implements java.io.Serializable
{
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.PROPERTYLIMITTYPE> property = new java.util.ArrayList<>();
    private java.lang.String sysName;

    public LIMITSTYPE()
    {
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.PROPERTYLIMITTYPE> getProperty()
    {
        return property;
    }

    public java.lang.String getSysName()
    {
        return sysName;
    }

    public void setSysName(java.lang.String value)
    {
        this.sysName = value;
    }
}
