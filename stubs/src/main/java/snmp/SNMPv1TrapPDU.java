// Stand-in for the vendor's snmp type SNMPv1TrapPDU, which no package registry serves.
// It holds only the members this project calls.

package snmp;

public class SNMPv1TrapPDU
{
    private java.net.InetAddress agentAddress;
    private snmp.SNMPObjectIdentifier enterpriseOID;
    private int genericTrap;
    private snmp.SNMPSequence varBindList;

    public SNMPv1TrapPDU()
    {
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
}
