// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type CopyLog, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class CopyLog
{
    private java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.CopyLogEntryType> copyLogEntry = new java.util.ArrayList<>();

    public CopyLog()
    {
    }

    public java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.CopyLogEntryType> getCopyLogEntry()
    {
        return copyLogEntry;
    }
}
