// Stand-in for the old snmp package's SNMPVarBindList, which no package registry serves.
// It holds only the members this project calls; the network work is handed on to SNMP4J.

package snmp;

/**
 * The variable bindings of a response: one (object identifier, value) SNMPSequence each.
 */
public class SNMPVarBindList extends snmp.SNMPSequence
{

    public SNMPVarBindList()
    {
    }
}
