// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type GetDeviceSettingsResponse, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class GetDeviceSettingsResponse
{
    private jp.sc.schemas.mfp.osa_1_1.Configuration configuration;
    private jp.sc.schemas.mfp.osa_1_1.DeviceInfo deviceInfo;
    private jp.sc.schemas.mfp.osa_1_1.DeviceSetting deviceSetting;
    private jp.sc.schemas.mfp.osa_1_1.Screens screens;

    public GetDeviceSettingsResponse()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.Configuration getConfiguration()
    {
        return configuration;
    }

    public jp.sc.schemas.mfp.osa_1_1.DeviceInfo getDeviceInfo()
    {
        return deviceInfo;
    }

    public jp.sc.schemas.mfp.osa_1_1.DeviceSetting getDeviceSetting()
    {
        return deviceSetting;
    }

    public jp.sc.schemas.mfp.osa_1_1.Screens getScreens()
    {
        return screens;
    }
}
