// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type OperationLogType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

/**
 * Each getter returns null unless XML binding fills its field, so a walk down to JobLogType needs
 * a null check at each level.
 */
public class OperationLogType
{
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.AccessLogType accessLog;
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.ConnectorLogType connectorLog;
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.JobLogType jobLog;
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.MaintenanceLogType maintenanceLog;

    public OperationLogType()
    {
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.AccessLogType getAccessLog()
    {
        return accessLog;
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.ConnectorLogType getConnectorLog()
    {
        return connectorLog;
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.JobLogType getJobLog()
    {
        return jobLog;
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.MaintenanceLogType getMaintenanceLog()
    {
        return maintenanceLog;
    }
}
