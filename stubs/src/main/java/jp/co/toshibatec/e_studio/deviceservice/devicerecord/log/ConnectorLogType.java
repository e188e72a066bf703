// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type ConnectorLogType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

/**
 * Groups four connector logs that can only be read. With no setters, every getter gives null
 * unless XML binding fills the field.
 */
public class ConnectorLogType
{
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.EFilingConnectorLogType efiling;
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.MailConnectorLogType mail;
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.OtherConnectorsLogType otherConnectors;
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.SaveAsFileConnectorLogType saveAsFile;

    public ConnectorLogType()
    {
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.EFilingConnectorLogType getEfiling()
    {
        return efiling;
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.MailConnectorLogType getMail()
    {
        return mail;
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.OtherConnectorsLogType getOtherConnectors()
    {
        return otherConnectors;
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.SaveAsFileConnectorLogType getSaveAsFile()
    {
        return saveAsFile;
    }
}
