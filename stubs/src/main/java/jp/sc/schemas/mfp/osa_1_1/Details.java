// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type Details, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class Details implements java.io.Serializable
{
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.ACLDETAILTYPE> detail = new java.util.ArrayList<>();

    public Details()
    {
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.ACLDETAILTYPE> getDetail()
    {
        return detail;
    }
}
