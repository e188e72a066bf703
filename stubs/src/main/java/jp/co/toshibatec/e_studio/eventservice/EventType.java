// Stand-in for the vendor's jp.co.toshibatec.e_studio.eventservice type EventType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.eventservice;

public class EventType
{
    private java.lang.String deviceID;

    public EventType()
    {
    }

    public java.lang.String getDeviceID()
    {
        return deviceID;
    }
}
