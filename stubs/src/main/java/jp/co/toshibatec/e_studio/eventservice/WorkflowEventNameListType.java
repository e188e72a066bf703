// Stand-in for the vendor's jp.co.toshibatec.e_studio.eventservice type WorkflowEventNameListType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.eventservice;

public class WorkflowEventNameListType
{
    private java.util.List<jp.co.toshibatec.e_studio.eventservice.WorkflowEventNameType> eventName = new java.util.ArrayList<>();

    public WorkflowEventNameListType()
    {
    }

    public java.util.List<jp.co.toshibatec.e_studio.eventservice.WorkflowEventNameType> getEventName()
    {
        return eventName;
    }
}
