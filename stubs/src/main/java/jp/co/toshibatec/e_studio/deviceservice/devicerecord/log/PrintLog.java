// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type PrintLog, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class PrintLog
{
    private java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.PrintLogEntryType> printLogEntry = new java.util.ArrayList<>();

    public PrintLog()
    {
    }

    public java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.PrintLogEntryType> getPrintLogEntry()
    {
        return printLogEntry;
    }
}
