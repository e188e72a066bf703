// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type SaveAsFileConnectorLogEntryType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class SaveAsFileConnectorLogEntryType extends jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.ConnectorLogEntryType
{

    public SaveAsFileConnectorLogEntryType()
    {
    }
}
