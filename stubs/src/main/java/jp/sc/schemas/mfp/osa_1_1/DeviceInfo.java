// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type DeviceInfo, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class DeviceInfo
{
    private String osaversion;
    private String uuid;

    public DeviceInfo()
    {
    }

    public String getOsaversion()
    {
        return osaversion;
    }

    public String getUuid()
    {
        return uuid;
    }
}
