// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type DeviceSetting, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class DeviceSetting
{
    private jp.sc.schemas.mfp.osa_1_1.OsaInfo osaInfo;

    public DeviceSetting()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.OsaInfo getOsaInfo()
    {
        return osaInfo;
    }
}
