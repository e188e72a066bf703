// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type AccessLogType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class AccessLogType
{
    private java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.AccessLogEntryType> accessLogEntry = new java.util.ArrayList<>();

    public AccessLogType()
    {
    }

    public java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.AccessLogEntryType> getAccessLogEntry()
    {
        return accessLogEntry;
    }
}
