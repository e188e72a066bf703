// Stand-in for the vendor's snmp type SNMPObject, which no package registry serves.
// It holds only the members this project calls.

package snmp;

public class SNMPObject
{
    private java.util.List<String> value = new java.util.ArrayList<>();

    public SNMPObject()
    {
    }

    public java.util.List<String> getValue()
    {
        return value;
    }
}
