// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type XMLDOCSETTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class XMLDOCSETTYPE
{
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.COMPLEXSETTYPE> complex = new java.util.ArrayList<>();

    public XMLDOCSETTYPE()
    {
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.COMPLEXSETTYPE> getComplex()
    {
        return complex;
    }
}
