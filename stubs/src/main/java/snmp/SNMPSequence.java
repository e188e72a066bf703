// Stand-in for the old snmp package's SNMPSequence, which no package registry serves.
// It holds only the members this project calls; the network work is handed on to SNMP4J.

package snmp;

import java.util.Vector;

/**
 * An ordered list of SNMP values, e.g. one (object identifier, value) pair.
 */
public class SNMPSequence extends snmp.SNMPObject
{

    public SNMPSequence()
    {
        this.value = new Vector<SNMPObject>();
    }

    @SuppressWarnings("unchecked")
    private Vector<SNMPObject> items()
    {
        return (Vector<SNMPObject>) value;
    }

    public int size()
    {
        return items().size();
    }

    public snmp.SNMPObject getSNMPObjectAt(int index)
    {
        return items().get(index);
    }

    public void addSNMPObject(snmp.SNMPObject item) throws snmp.SNMPBadValueException
    {
        if (item == null)
        {
            throw new SNMPBadValueException("Null item in sequence");
        }
        items().add(item);
    }

    @Override
    public String toString()
    {
        StringBuilder s = new StringBuilder("(");
        for (SNMPObject item : items())
        {
            s.append(s.length() == 1 ? "" : ", ").append(item);
        }
        return s.append(")").toString();
    }
}
