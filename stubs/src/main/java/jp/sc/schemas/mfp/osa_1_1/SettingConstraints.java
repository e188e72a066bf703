// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type SettingConstraints, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class SettingConstraints implements java.io.Serializable
{
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.ACLPROPERTYTYPE> property = new java.util.ArrayList<>();

    public SettingConstraints()
    {
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.ACLPROPERTYTYPE> getProperty()
    {
        return property;
    }
}
