// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type ACLMAINFEATURETYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class ACLMAINFEATURETYPE implements java.io.Serializable
{
    private boolean allow;
    private jp.sc.schemas.mfp.osa_1_1.SettingConstraints settingConstraints;
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.ACLSUBFEATURETYPE> subFeature = new java.util.ArrayList<>();
    private java.lang.String sysName;

    public ACLMAINFEATURETYPE()
    {
    }

    public boolean isAllow()
    {
        return allow;
    }

    public void setAllow(boolean value)
    {
        this.allow = value;
    }

    public jp.sc.schemas.mfp.osa_1_1.SettingConstraints getSettingConstraints()
    {
        return settingConstraints;
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.ACLSUBFEATURETYPE> getSubFeature()
    {
        return subFeature;
    }

    public java.lang.String getSysName()
    {
        return sysName;
    }
}
