// Stand-in for the old snmp package's SNMPBadValueException, which no package registry serves.
// It holds only the members this project calls; the network work is handed on to SNMP4J.

package snmp;

/**
 * A value that does not fit its SNMP type, e.g. a malformed object identifier.
 */
public class SNMPBadValueException extends java.lang.Exception
{

    public SNMPBadValueException(String message)
    {
        super(message);
    }
}
