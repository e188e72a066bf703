// Stand-in for the vendor's snmp type SNMPNull, which no package registry serves.
// It holds only the members this project calls.

package snmp;

public class SNMPNull extends snmp.SNMPObject
{

    public SNMPNull()
    {
    }
}
