// Stand-in for the old snmp package's SNMPNull, which no package registry serves.
// It holds only the members this project calls; the network work is handed on to SNMP4J.

package snmp;

/**
 * No value: the agent has none for the requested object identifier.
 */
public class SNMPNull extends snmp.SNMPObject
{

    public SNMPNull()
    {
    }

    @Override
    public String toString()
    {
        return "Null";
    }
}
