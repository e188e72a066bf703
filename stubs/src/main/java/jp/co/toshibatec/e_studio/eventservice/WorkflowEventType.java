// Stand-in for the vendor's jp.co.toshibatec.e_studio.eventservice type WorkflowEventType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.eventservice;

/**
 * Holds one workflow event's fields, filled by JAXB through field access, with deviceID inherited
 * from EventType; this stub has getters only and no setters.
 */
public class WorkflowEventType extends jp.co.toshibatec.e_studio.eventservice.EventType
{
    private Object departmentCode;
    private Object domain;
    private java.lang.String name;
    private String userName;
    private String workflowID;
    private String workflowName;
    private Object workflowStatus;
    private Object workflowStatusReason;

    public WorkflowEventType()
    {
    }

    public Object getDepartmentCode()
    {
        return departmentCode;
    }

    public Object getDomain()
    {
        return domain;
    }

    public java.lang.String getName()
    {
        return name;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getWorkflowID()
    {
        return workflowID;
    }

    public String getWorkflowName()
    {
        return workflowName;
    }

    public Object getWorkflowStatus()
    {
        return workflowStatus;
    }

    public Object getWorkflowStatusReason()
    {
        return workflowStatusReason;
    }
}
