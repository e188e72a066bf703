// Stand-in for the vendor's snmp type SNMPSequence, which no package registry serves.
// It holds only the members this project calls.

package snmp;

public class SNMPSequence extends snmp.SNMPObject
{

    public SNMPSequence()
    {
    }

    public int size()
    {
        return 0;
    }

    public snmp.SNMPObject getSNMPObjectAt(int arg0)
    {
        return null;
    }

    public void addSNMPObject(snmp.SNMPObject arg0) throws snmp.SNMPBadValueException
    {
    }
}
