// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type JobLogType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

/**
 * Each getter returns null unless XML binding fills its field, as nothing here assigns one.
 */
public class JobLogType
{
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.CopyLog copyLog;
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.FaxLog faxLog;
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.PrintLog printLog;
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.ScanLog scanLog;

    public JobLogType()
    {
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.CopyLog getCopyLog()
    {
        return copyLog;
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.FaxLog getFaxLog()
    {
        return faxLog;
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.PrintLog getPrintLog()
    {
        return printLog;
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.ScanLog getScanLog()
    {
        return scanLog;
    }
}
