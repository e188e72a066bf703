// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type Authorize, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class Authorize
{
    private jp.sc.schemas.mfp.osa_1_1.DeviceInfo deviceInfo;
    private jp.sc.schemas.mfp.osa_1_1.JobSettings jobSettings;
    private jp.sc.schemas.mfp.osa_1_1.MfpJobId mfpJobId;
    private jp.sc.schemas.mfp.osa_1_1.UserInfo userInfo;

    public Authorize()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.DeviceInfo getDeviceInfo()
    {
        return deviceInfo;
    }

    public jp.sc.schemas.mfp.osa_1_1.JobSettings getJobSettings()
    {
        return jobSettings;
    }

    public jp.sc.schemas.mfp.osa_1_1.MfpJobId getMfpJobId()
    {
        return mfpJobId;
    }

    public jp.sc.schemas.mfp.osa_1_1.UserInfo getUserInfo()
    {
        return userInfo;
    }
}
