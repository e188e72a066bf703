// Stand-in for the vendor's snmp type SNMPCounter32, which no package registry serves.
// It holds only the members this project calls.

package snmp;

public class SNMPCounter32 extends snmp.SNMPInteger
{

    public SNMPCounter32()
    {
    }

    public SNMPCounter32(long arg0)
    {
    }
}
