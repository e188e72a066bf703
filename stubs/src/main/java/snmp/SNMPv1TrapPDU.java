// Stand-in for the old snmp package's SNMPv1TrapPDU, which no package registry serves.
// It holds only the members this project calls; SNMPTrapReceiverInterface fills it from the
// traps that SNMP4J receives.

package snmp;

/**
 * A received SNMPv1 trap: the sending agent, the enterprise, the generic trap number and the
 * variable bindings, one (object identifier, value) SNMPSequence each.
 */
public class SNMPv1TrapPDU
{
    private final java.net.InetAddress agentAddress;
    private final snmp.SNMPObjectIdentifier enterpriseOID;
    private final int genericTrap;
    private final snmp.SNMPSequence varBindList;

    SNMPv1TrapPDU(java.net.InetAddress agentAddress, snmp.SNMPObjectIdentifier enterpriseOID, int genericTrap,
                  snmp.SNMPSequence varBindList)
    {
        this.agentAddress = agentAddress;
        this.enterpriseOID = enterpriseOID;
        this.genericTrap = genericTrap;
        this.varBindList = varBindList;
    }

    public java.net.InetAddress getAgentAddress()
    {
        return agentAddress;
    }

    public snmp.SNMPObjectIdentifier getEnterpriseOID()
    {
        return enterpriseOID;
    }

    public int getGenericTrap()
    {
        return genericTrap;
    }

    public snmp.SNMPSequence getVarBindList()
    {
        return varBindList;
    }

    @Override
    public String toString()
    {
        return "trap from " + agentAddress + ", enterprise " + enterpriseOID + ", generic " + genericTrap + ": "
                + varBindList;
    }
}
