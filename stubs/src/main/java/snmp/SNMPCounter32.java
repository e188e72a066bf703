// Stand-in for the old snmp package's SNMPCounter32, which no package registry serves.
// It holds only the members this project calls; the network work is handed on to SNMP4J.

package snmp;

/**
 * An unsigned count; the stand-in also reads gauges, time ticks and 64-bit counters into it.
 */
public class SNMPCounter32 extends snmp.SNMPInteger
{

    public SNMPCounter32()
    {
    }

    public SNMPCounter32(long value)
    {
        super(value);
    }
}
