// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type ACLPROPERTYTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class ACLPROPERTYTYPE implements java.io.Serializable
{
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.ACLSETTINGTYPE> setting = new java.util.ArrayList<>();
    private java.lang.String sysName;

    public ACLPROPERTYTYPE()
    {
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.ACLSETTINGTYPE> getSetting()
    {
        return setting;
    }

    public java.lang.String getSysName()
    {
        return sysName;
    }
}
