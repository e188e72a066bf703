/*
 * Lets callers register listeners to be notified of SNMPv1 traps.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import snmp.SNMPv1TrapListener;

public interface SNMPTrapManager {
    void registerListener(SNMPv1TrapListener listener);
}
