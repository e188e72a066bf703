// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type FaxLog, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class FaxLog
{
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.FaxSentLogType faxSentLog;

    public FaxLog()
    {
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.FaxSentLogType getFaxSentLog()
    {
        return faxSentLog;
    }
}
