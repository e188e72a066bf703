// Stand-in for the vendor's snmp type SNMPVarBindList, which no package registry serves.
// It holds only the members this project calls.

package snmp;

public class SNMPVarBindList
{

    public SNMPVarBindList()
    {
    }

    public Object size()
    {
        return null;
    }

    public Object getSNMPObjectAt(int arg0)
    {
        return null;
    }

    public void addSNMPObject(snmp.SNMPSequence arg0)
    {
    }
}
