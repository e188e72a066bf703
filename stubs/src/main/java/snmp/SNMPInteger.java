// Stand-in for the vendor's snmp type SNMPInteger, which no package registry serves.
// It holds only the members this project calls.

package snmp;

public class SNMPInteger extends snmp.SNMPObject
{

    public SNMPInteger()
    {
    }

    public SNMPInteger(long arg0)
    {
    }
}
