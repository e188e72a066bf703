// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type MailConnectorLogType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class MailConnectorLogType
{
    private java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.MailConnectorLogEntryType> mailConnectorLogEntry = new java.util.ArrayList<>();

    public MailConnectorLogType()
    {
    }

    public java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.MailConnectorLogEntryType> getMailConnectorLogEntry()
    {
        return mailConnectorLogEntry;
    }
}
