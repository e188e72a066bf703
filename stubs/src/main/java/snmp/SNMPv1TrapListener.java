// Stand-in for the vendor's snmp type SNMPv1TrapListener, which no package registry serves.
// It holds only the members this project calls.

package snmp;

public interface SNMPv1TrapListener
{

    void processv1Trap(snmp.SNMPv1TrapPDU arg0, String arg1);
}
