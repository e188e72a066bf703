// Stand-in for the vendor's jp.co.toshibatec.e_studio.eventservice type WorkflowEventListSubscriptionInfoType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.eventservice;

public class WorkflowEventListSubscriptionInfoType
{
    private jp.co.toshibatec.e_studio.eventservice.WorkflowEventNameListType eventNameList;
    private jp.co.toshibatec.e_studio.eventservice.SubscriptionInfoType subscriptionInfo;
    private java.lang.String workflowId;

    public WorkflowEventListSubscriptionInfoType()
    {
    }

    public jp.co.toshibatec.e_studio.eventservice.WorkflowEventNameListType getEventNameList()
    {
        return eventNameList;
    }

    public jp.co.toshibatec.e_studio.eventservice.SubscriptionInfoType getSubscriptionInfo()
    {
        return subscriptionInfo;
    }

    public java.lang.String getWorkflowId()
    {
        return workflowId;
    }
}
