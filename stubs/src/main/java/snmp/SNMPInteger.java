// Stand-in for the old snmp package's SNMPInteger, which no package registry serves.
// It holds only the members this project calls; the network work is handed on to SNMP4J.

package snmp;

import java.math.BigInteger;

public class SNMPInteger extends snmp.SNMPObject
{

    public SNMPInteger()
    {
        this(0);
    }

    public SNMPInteger(long value)
    {
        this.value = BigInteger.valueOf(value);
    }
}
