// Stand-in for the vendor's snmp type SNMPObject, which no package registry serves.
// It holds only the members this project calls.

package snmp;

public abstract class SNMPObject
{
    private Object value;

    public SNMPObject()
    {
    }

    public Object getValue()
    {
        return value;
    }
}
