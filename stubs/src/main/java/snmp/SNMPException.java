// Stand-in for the old snmp package's SNMPException, which no package registry serves.
// It holds only the members this project calls; the network work is handed on to SNMP4J.

package snmp;

public class SNMPException extends java.lang.Exception
{

    public SNMPException()
    {
    }

    public SNMPException(String message)
    {
        super(message);
    }
}
