// Stand-in for the device platform's hp.laserjet.GUID, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet;

import java.util.Arrays;

public class GUID {
    private final byte[] bytes;

    public GUID(int data1, short data2, short data3, byte b0, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7) {
        bytes = new byte[] {(byte) (data1 >>> 24), (byte) (data1 >>> 16), (byte) (data1 >>> 8), (byte) data1,
                (byte) (data2 >>> 8), (byte) data2, (byte) (data3 >>> 8), (byte) data3, b0, b1, b2, b3, b4, b5, b6, b7};
    }

    public boolean equals(Object o) {
        return o instanceof GUID && Arrays.equals(bytes, ((GUID) o).bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
