// Stand-in for the vendor's jp.co.toshibatec.e_studio.eventservice type DeviceEventType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.eventservice;

public class DeviceEventType extends jp.co.toshibatec.e_studio.eventservice.EventType
{
    private jp.co.toshibatec.e_studio.eventservice.DetailType detail;
    private java.lang.String name;
    private Object powerStatus;
    private Object statusDetail;

    public DeviceEventType()
    {
    }

    public jp.co.toshibatec.e_studio.eventservice.DetailType getDetail()
    {
        return detail;
    }

    public java.lang.String getName()
    {
        return name;
    }

    public Object getPowerStatus()
    {
        return powerStatus;
    }

    public Object getStatusDetail()
    {
        return statusDetail;
    }
}
