// Stand-in for the vendor's snmp type SNMPGetException, which no package registry serves.
// It holds only the members this project calls.

package snmp;

public class SNMPGetException extends snmp.SNMPException
{
    private java.lang.String message;

    public SNMPGetException()
    {
    }

    public java.lang.String getMessage()
    {
        return message;
    }
}
