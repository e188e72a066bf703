package biz.brarorex.pcng.release.paystation.creditsource.boscop.coinop;

import biz.brarorex.pcng.util.UnsignedByteUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * An enum for discrete bits in the Status (0x8A) byte. In binary, zero is off and one is on.
 */
public enum DeviceStatus
{
    ServiceWarning(0),
    ServiceRequired(1),
    ServiceRequiredLocked(2),
    WelcomeScreeenSet(3),
    CoinReturnOn(4),
    CoinOpOn(5),
    AddValueScreenOn(6),
    PayingChange(7);

    private int _bitIndex;
    
    private DeviceStatus(int bitIndex)
    {
        _bitIndex = bitIndex;
    }
    
    public int getBitIndex()
    {
        return _bitIndex;
    }
    
    /**
     * Each constant is tested once against its own bit, so the set never holds duplicates and a
     * status byte of zero yields an empty set.
     */
    public static Set<DeviceStatus> valueOf(byte data)
    {
        Set<DeviceStatus> status = new HashSet<DeviceStatus>();
        for (DeviceStatus s : DeviceStatus.values())
        {
            if (UnsignedByteUtils.isBitOn(data, s.getBitIndex())) status.add(s);
        }
        return status;
    }
}
