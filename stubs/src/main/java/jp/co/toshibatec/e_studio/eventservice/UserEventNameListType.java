// Stand-in for the vendor's jp.co.toshibatec.e_studio.eventservice type UserEventNameListType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.eventservice;

public class UserEventNameListType
{
    private java.util.List<jp.co.toshibatec.e_studio.eventservice.UserEventNameType> eventName = new java.util.ArrayList<>();
    private java.util.List<String> item = new java.util.ArrayList<>();

    public UserEventNameListType()
    {
    }

    public java.util.List<jp.co.toshibatec.e_studio.eventservice.UserEventNameType> getEventName()
    {
        return eventName;
    }

    public java.util.List<String> getItem()
    {
        return item;
    }
}
