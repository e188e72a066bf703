// Stand-in for the vendor's jp.co.toshibatec.e_studio.eventservice type WorkflowEventNameType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.eventservice;

public enum WorkflowEventNameType
{
    READY,
    COMPLETE,
    RUNNING,
    SUSPEND;

    public String value()
    {
        return name();
    }

    public static WorkflowEventNameType fromValue(String v)
    {
        return valueOf(v);
    }
}
