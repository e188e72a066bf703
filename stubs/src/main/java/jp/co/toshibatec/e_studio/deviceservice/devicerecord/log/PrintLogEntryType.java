// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type PrintLogEntryType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class PrintLogEntryType extends jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.CopyLogEntryType
{
    private jp.co.toshibatec.e_studio.common.BasicInfoType basicInfo;
    private java.lang.String documentName;
    private String jobType;
    private String workflowName;

    public PrintLogEntryType()
    {
    }

    public jp.co.toshibatec.e_studio.common.BasicInfoType getBasicInfo()
    {
        return basicInfo;
    }

    public java.lang.String getDocumentName()
    {
        return documentName;
    }

    public String getJobType()
    {
        return jobType;
    }

    public String getWorkflowName()
    {
        return workflowName;
    }
}
