// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type PROPERTYLIMITTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class PROPERTYLIMITTYPE implements java.io.Serializable
{
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.LIMITTYPE> limit = new java.util.ArrayList<>();
    private java.lang.String sysName;

    public PROPERTYLIMITTYPE()
    {
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.LIMITTYPE> getLimit()
    {
        return limit;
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
