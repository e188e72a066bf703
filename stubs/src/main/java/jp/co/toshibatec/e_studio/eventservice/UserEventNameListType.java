// Stand-in for the vendor's jp.co.toshibatec.e_studio.eventservice type UserEventNameListType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.eventservice;

public class UserEventNameListType
{
    private java.util.Collection eventName;

    public UserEventNameListType()
    {
    }

    public java.util.Collection getEventName()
    {
        return eventName;
    }
}
