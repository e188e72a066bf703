// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type COMPLEXSETTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class COMPLEXSETTYPE
{
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.COMPLEXSETTYPE> complex = new java.util.ArrayList<>();
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.PROPERTYSETTYPE> property = new java.util.ArrayList<>();
    private String sysName;

    public COMPLEXSETTYPE()
    {
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.COMPLEXSETTYPE> getComplex()
    {
        return complex;
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.PROPERTYSETTYPE> getProperty()
    {
        return property;
    }

    public String getSysName()
    {
        return sysName;
    }

    public void setSysName(String value)
    {
        this.sysName = value;
    }
}
