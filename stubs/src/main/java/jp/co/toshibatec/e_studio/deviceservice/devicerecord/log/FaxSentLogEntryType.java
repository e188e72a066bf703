// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type FaxSentLogEntryType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class FaxSentLogEntryType extends jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.JobLogEntryType
{
    private jp.co.toshibatec.e_studio.common.BasicInfoType basicInfo;
    private java.lang.String to;
    private Object workflowName;

    public FaxSentLogEntryType()
    {
    }

    public jp.co.toshibatec.e_studio.common.BasicInfoType getBasicInfo()
    {
        return basicInfo;
    }

    public java.lang.String getTo()
    {
        return to;
    }

    public Object getWorkflowName()
    {
        return workflowName;
    }
}
