// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type JobLogEntryType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

/**
 * Getters only read fields that no code here assigns; getRegisteredTime reads this class's own
 * field, not the same-named one in OperationLogEntryType.
 */
public class JobLogEntryType extends jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.OperationLogEntryType
{
    private jp.co.toshibatec.e_studio.common.AccessTypeNameType accessType;
    private jp.co.toshibatec.e_studio.common.BasicInfoType basicInfo;
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.ColorMode colorMode;
    private Integer originalPages;
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.OriginalSize originalSize;
    private javax.xml.datatype.XMLGregorianCalendar registeredTime;
    private java.lang.String workflowId;

    public JobLogEntryType()
    {
    }

    public jp.co.toshibatec.e_studio.common.AccessTypeNameType getAccessType()
    {
        return accessType;
    }

    public jp.co.toshibatec.e_studio.common.BasicInfoType getBasicInfo()
    {
        return basicInfo;
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.ColorMode getColorMode()
    {
        return colorMode;
    }

    public Integer getOriginalPages()
    {
        return originalPages;
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.OriginalSize getOriginalSize()
    {
        return originalSize;
    }

    public javax.xml.datatype.XMLGregorianCalendar getRegisteredTime()
    {
        return registeredTime;
    }

    public java.lang.String getWorkflowId()
    {
        return workflowId;
    }
}
