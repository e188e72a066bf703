// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type ScanLogEntryType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

/**
 * getBasicInfo and getWorkflowId read this class's own fields, which hide the same-named fields of
 * JobLogEntryType; nothing here assigns any field.
 */
public class ScanLogEntryType extends jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.JobLogEntryType
{
    private jp.co.toshibatec.e_studio.common.BasicInfoType basicInfo;
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.DuplexMode duplexMode;
    private String scanType;
    private String workflowId;
    private Object workflowName;

    public ScanLogEntryType()
    {
    }

    public jp.co.toshibatec.e_studio.common.BasicInfoType getBasicInfo()
    {
        return basicInfo;
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.DuplexMode getDuplexMode()
    {
        return duplexMode;
    }

    public String getScanType()
    {
        return scanType;
    }

    public String getWorkflowId()
    {
        return workflowId;
    }

    public Object getWorkflowName()
    {
        return workflowName;
    }
}
