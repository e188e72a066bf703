// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type MailConnectorLogEntryType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

/**
 * Extends no log entry type, so it has no id or registeredTime; its getters return null unless XML
 * binding fills the fields.
 */
public class MailConnectorLogEntryType
{
    private jp.co.toshibatec.e_studio.common.StringListType bCCEmailAddressList;
    private jp.co.toshibatec.e_studio.common.StringListType carbonCopyEmailAddressList;
    private jp.co.toshibatec.e_studio.common.StringListType destinationEmailAddressList;
    private java.lang.String workflowId;
    private Object workflowName;

    public MailConnectorLogEntryType()
    {
    }

    public jp.co.toshibatec.e_studio.common.StringListType getBCCEmailAddressList()
    {
        return bCCEmailAddressList;
    }

    public jp.co.toshibatec.e_studio.common.StringListType getCarbonCopyEmailAddressList()
    {
        return carbonCopyEmailAddressList;
    }

    public jp.co.toshibatec.e_studio.common.StringListType getDestinationEmailAddressList()
    {
        return destinationEmailAddressList;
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
