// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type ConnectorLogEntryType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class ConnectorLogEntryType
{
    private String colorMode;
    private java.lang.String workflowId;
    private Object workflowName;

    public ConnectorLogEntryType()
    {
    }

    public String getColorMode()
    {
        return colorMode;
    }

    public java.lang.String getWorkflowId()
    {
        return workflowId;
    }

    public Object getWorkflowName()
    {
        return workflowName;
    }
}
