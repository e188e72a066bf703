// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type SaveAsFileConnectorLogType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class SaveAsFileConnectorLogType
{
    private java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.SaveAsFileConnectorLogEntryType> saveAsFileConnectorLogEntry = new java.util.ArrayList<>();

    public SaveAsFileConnectorLogType()
    {
    }

    public java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.SaveAsFileConnectorLogEntryType> getSaveAsFileConnectorLogEntry()
    {
        return saveAsFileConnectorLogEntry;
    }
}
