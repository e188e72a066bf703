// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type FaxSentLogType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class FaxSentLogType
{
    private java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.FaxSentLogEntryType> faxSentLogEntry = new java.util.ArrayList<>();

    public FaxSentLogType()
    {
    }

    public java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.FaxSentLogEntryType> getFaxSentLogEntry()
    {
        return faxSentLogEntry;
    }
}
