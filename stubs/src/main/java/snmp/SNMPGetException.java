// Stand-in for the old snmp package's SNMPGetException, which no package registry serves.
// It holds only the members this project calls; the network work is handed on to SNMP4J.

package snmp;

/**
 * The agent answered a request with an error status (e.g. no such name).
 */
public class SNMPGetException extends snmp.SNMPException
{

    public SNMPGetException(String message)
    {
        super(message);
    }
}
