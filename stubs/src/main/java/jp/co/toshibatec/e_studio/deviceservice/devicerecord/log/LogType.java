// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type LogType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class LogType
{
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.OperationLogType operationLog;

    public LogType()
    {
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.OperationLogType getOperationLog()
    {
        return operationLog;
    }
}
