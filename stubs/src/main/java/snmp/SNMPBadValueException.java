// Stand-in for the vendor's snmp type SNMPBadValueException, which no package registry serves.
// It holds only the members this project calls.

package snmp;

public class SNMPBadValueException extends java.lang.Exception
{
    private java.lang.String message;

    public SNMPBadValueException()
    {
    }

    public java.lang.String getMessage()
    {
        return message;
    }
}
