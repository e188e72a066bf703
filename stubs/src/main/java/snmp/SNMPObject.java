// Stand-in for the old snmp package's SNMPObject, which no package registry serves.
// It holds only the members this project calls; the network work is handed on to SNMP4J.

package snmp;

/**
 * An SNMP value. getValue gives its Java form: BigInteger for integers and counters, byte[] for
 * octet strings and IP addresses, long[] for object identifiers, the items for sequences.
 */
public abstract class SNMPObject
{
    protected Object value;

    public Object getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
