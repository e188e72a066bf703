// Stand-in for the vendor's snmp type SNMPv1CommunicationInterface, which no package registry serves.
// It holds only the members this project calls.

package snmp;

public class SNMPv1CommunicationInterface
{
    private int receiveBufferSize;
    private int socketTimeout;

    public SNMPv1CommunicationInterface()
    {
    }

    public SNMPv1CommunicationInterface(int arg0, java.net.InetAddress arg1, String arg2)
    {
    }

    public void setReceiveBufferSize(int value)
    {
        this.receiveBufferSize = value;
    }

    public void setSocketTimeout(int value)
    {
        this.socketTimeout = value;
    }

    public snmp.SNMPVarBindList retrieveMIBTable(String arg0) throws java.io.IOException, snmp.SNMPBadValueException, snmp.SNMPGetException
    {
        return null;
    }

    public snmp.SNMPVarBindList retrieveAllMIBInfo(String arg0) throws java.io.IOException, snmp.SNMPBadValueException, snmp.SNMPGetException
    {
        return null;
    }

    public snmp.SNMPVarBindList getMIBEntry(String arg0) throws java.io.IOException, snmp.SNMPBadValueException, snmp.SNMPGetException
    {
        return null;
    }

    public void closeConnection() throws java.net.SocketException
    {
    }

    public snmp.SNMPVarBindList getMIBEntry(String[] arg0) throws java.io.IOException, snmp.SNMPBadValueException, snmp.SNMPGetException
    {
        return null;
    }
}
