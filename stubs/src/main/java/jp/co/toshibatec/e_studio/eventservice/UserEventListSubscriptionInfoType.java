// Stand-in for the vendor's jp.co.toshibatec.e_studio.eventservice type UserEventListSubscriptionInfoType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.eventservice;

public class UserEventListSubscriptionInfoType
{
    private jp.co.toshibatec.e_studio.eventservice.UserEventNameListType eventNameList;
    private jp.co.toshibatec.e_studio.eventservice.SubscriptionInfoType subscriptionInfo;

    public UserEventListSubscriptionInfoType()
    {
    }

    public jp.co.toshibatec.e_studio.eventservice.UserEventNameListType getEventNameList()
    {
        return eventNameList;
    }

    public jp.co.toshibatec.e_studio.eventservice.SubscriptionInfoType getSubscriptionInfo()
    {
        return subscriptionInfo;
    }
}
