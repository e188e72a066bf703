// Stand-in for the vendor's snmp type SNMPIPAddress, which no package registry serves.
// It holds only the members this project calls.

package snmp;

public class SNMPIPAddress extends snmp.SNMPOctetString
{

    public SNMPIPAddress()
    {
    }

    public SNMPIPAddress(String arg0)
    {
    }
}
