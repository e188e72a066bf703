// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type EFilingConnectorLogType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class EFilingConnectorLogType
{
    private java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.EFilingConnectorLogEntryType> eFilingConnectorLogEntry = new java.util.ArrayList<>();

    public EFilingConnectorLogType()
    {
    }

    public java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.EFilingConnectorLogEntryType> getEFilingConnectorLogEntry()
    {
        return eFilingConnectorLogEntry;
    }
}
