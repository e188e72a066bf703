// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type ScanLog, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class ScanLog
{
    private java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.ScanLogEntryType> scanLogEntry = new java.util.ArrayList<>();

    public ScanLog()
    {
    }

    public java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.ScanLogEntryType> getScanLogEntry()
    {
        return scanLogEntry;
    }
}
