// Stand-in for the vendor's snmp type SNMPException, which no package registry serves.
// It holds only the members this project calls.

package snmp;

public class SNMPException extends java.lang.Exception
{

    public SNMPException()
    {
    }
}
