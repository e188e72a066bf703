// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type OtherConnectorsLogType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class OtherConnectorsLogType
{
    private java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.GeneralConnectorLogEntryType> generalConnectorLogEntry = new java.util.ArrayList<>();

    public OtherConnectorsLogType()
    {
    }

    public java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.GeneralConnectorLogEntryType> getGeneralConnectorLogEntry()
    {
        return generalConnectorLogEntry;
    }
}
