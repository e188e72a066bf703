// Stand-in for the vendor's snmp type SNMPInteger, which no package registry serves.
// It holds only the members this project calls.

package snmp;

public class SNMPInteger
{
    private java.util.List<String> value = new java.util.ArrayList<>();

    public SNMPInteger()
    {
    }

    public SNMPInteger(long arg0)
    {
    }

    public java.util.List<String> getValue()
    {
        return value;
    }
}
