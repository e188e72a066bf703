/*
 * Names the eight bits of the device's status byte, bit 0 to 7, and converts a status byte into
 * the set of names whose bits are set.
 */
package biz.brarorex.pcng.release.paystation.creditsource.semacs9500s;

import java.util.HashSet;
import java.util.Set;

public enum DeviceStatus {

  Busy(0), CardPresent(1), NewBalanceUpdate(2), CashPresent(3), EjectPressed(4), MinumumTubeLevel(5), CopyDone(6), StackerFull(
      7);

  private int _bitIndex;

  private DeviceStatus(int bitIndex) {

    assert (bitIndex <= 7);
    _bitIndex = bitIndex;
  }

  public int getBitIndex() {

    return _bitIndex;
  }

  public static Set<DeviceStatus> valueOf(byte data) {

    Set<DeviceStatus> status = new HashSet<DeviceStatus>();

    for (DeviceStatus s : values()) {
      byte bitMask = (byte) (1 << s.getBitIndex());
      // Example: data 0x21 has bits 0 and 5 set, giving {Busy, MinumumTubeLevel}; a set bit 7
      // yields a negative value, which is still nonzero.
      byte value = (byte) ((data & bitMask) >> s.getBitIndex());
      if (value != 0) {
        status.add(s);
      }
    }

    return status;
  }
}
