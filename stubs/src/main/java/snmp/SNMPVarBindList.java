// Stand-in for the vendor's snmp type SNMPVarBindList, which no package registry serves.
// It holds only the members this project calls.

package snmp;

public class SNMPVarBindList extends snmp.SNMPSequence
{

    public SNMPVarBindList()
    {
    }
}
