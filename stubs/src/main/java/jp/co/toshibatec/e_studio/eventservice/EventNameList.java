// Stand-in for the vendor's jp.co.toshibatec.e_studio.eventservice type EventNameList, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.eventservice;

public class EventNameList
{
    private java.util.List<Object> eventName = new java.util.ArrayList<>();
    private java.lang.String item;

    public EventNameList()
    {
    }

    public java.util.List<Object> getEventName()
    {
        return eventName;
    }

    public java.lang.String getItem()
    {
        return item;
    }
}
