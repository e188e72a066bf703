// Stand-in for the vendor's snmp type SNMPObjectIdentifier, which no package registry serves.
// It holds only the members this project calls.

package snmp;

public class SNMPObjectIdentifier extends snmp.SNMPObject
{

    public SNMPObjectIdentifier()
    {
    }

    public SNMPObjectIdentifier(String arg0)
    {
    }
}
