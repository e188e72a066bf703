// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type XMLDOCDSCTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class XMLDOCDSCTYPE
{
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.COMPLEXDSCTYPE> complex = new java.util.ArrayList<>();

    public XMLDOCDSCTYPE()
    {
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.COMPLEXDSCTYPE> getComplex()
    {
        return complex;
    }
}
