// Stand-in for the vendor's snmp type SNMPOctetString, which no package registry serves.
// It holds only the members this project calls.

package snmp;

public class SNMPOctetString extends snmp.SNMPObject
{

    public SNMPOctetString()
    {
    }

    public SNMPOctetString(String arg0)
    {
    }
}
