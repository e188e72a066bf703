// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type OPAQUEDATATYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class OPAQUEDATATYPE implements java.io.Serializable
{
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.PROPERTYTYPE> any = new java.util.ArrayList<>();

    public OPAQUEDATATYPE()
    {
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.PROPERTYTYPE> getAny()
    {
        return any;
    }
}
