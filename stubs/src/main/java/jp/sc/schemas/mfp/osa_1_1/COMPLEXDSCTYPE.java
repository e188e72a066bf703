// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type COMPLEXDSCTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class COMPLEXDSCTYPE
{
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.COMPLEXDSCTYPE> complex = new java.util.ArrayList<>();
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.PROPERTYDSCTYPE> property = new java.util.ArrayList<>();
    private java.lang.String sysName;

    public COMPLEXDSCTYPE()
    {
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.COMPLEXDSCTYPE> getComplex()
    {
        return complex;
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.PROPERTYDSCTYPE> getProperty()
    {
        return property;
    }

    public java.lang.String getSysName()
    {
        return sysName;
    }
}
