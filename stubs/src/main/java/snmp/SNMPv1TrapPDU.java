// Stand-in for the vendor's snmp type SNMPv1TrapPDU, which no package registry serves.
// It holds only the members this project calls.

package snmp;

public class SNMPv1TrapPDU
{
    private Object agentAddress;
    private Object enterpriseOID;
    private Object genericTrap;
    private snmp.SNMPSequence varBindList;

    public SNMPv1TrapPDU()
    {
    }

    public Object getAgentAddress()
    {
        return agentAddress;
    }

    public Object getEnterpriseOID()
    {
        return enterpriseOID;
    }

    public Object getGenericTrap()
    {
        return genericTrap;
    }

    public snmp.SNMPSequence getVarBindList()
    {
        return varBindList;
    }
}
