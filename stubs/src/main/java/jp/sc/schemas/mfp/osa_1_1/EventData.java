// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type EventData, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class EventData
{
    private Object details;
    private jp.sc.schemas.mfp.osa_1_1.DeviceInfo deviceInfo;

    public EventData()
    {
    }

    public Object getDetails()
    {
        return details;
    }

    public jp.sc.schemas.mfp.osa_1_1.DeviceInfo getDeviceInfo()
    {
        return deviceInfo;
    }
}
