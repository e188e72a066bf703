// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type ACLDOCTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class ACLDOCTYPE implements java.io.Serializable
{
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.ACLMAINFEATURETYPE> mfpFeature = new java.util.ArrayList<>();
    private jp.sc.schemas.mfp.osa_1_1.UserInfo userInfo;

    public ACLDOCTYPE()
    {
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.ACLMAINFEATURETYPE> getMfpFeature()
    {
        return mfpFeature;
    }

    public jp.sc.schemas.mfp.osa_1_1.UserInfo getUserInfo()
    {
        return userInfo;
    }
}
