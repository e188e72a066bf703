// Stand-in for the vendor's jp.co.toshibatec.e_studio.eventservice type CredentialEventListSubscriptionInfoType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.eventservice;

public class CredentialEventListSubscriptionInfoType
{
    private jp.co.toshibatec.e_studio.eventservice.UserEventNameListType eventNameList;
    private jp.co.toshibatec.e_studio.eventservice.SubscriptionInfoType subscriptionInfo;

    public CredentialEventListSubscriptionInfoType()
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
