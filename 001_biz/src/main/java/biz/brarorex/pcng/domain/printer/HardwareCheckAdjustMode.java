/*
 * Fixed set of two LocalizedEnum constants, with lookup by name and a list of all values, both
 * delegated to the LocalizedEnum helpers for this class.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Whether a printer adjusts a job's charge when the hardware check finds a page count difference.
 */
public class HardwareCheckAdjustMode extends LocalizedEnum {

    /**
     * Kept fixed so that serialized values stay readable while the class is unchanged.
     */
    private static final long serialVersionUID = 1L;

    public static final HardwareCheckAdjustMode ADJUST = new HardwareCheckAdjustMode("ADJUST");
    public static final HardwareCheckAdjustMode DONT_ADJUST = new HardwareCheckAdjustMode("DONT_ADJUST");

    /**
     * Private, so ADJUST and DONT_ADJUST are the only instances.
     */
    private HardwareCheckAdjustMode(String name) {
        super(name);
    }

    public static HardwareCheckAdjustMode getEnum(String name) {
        return (HardwareCheckAdjustMode) getEnum(HardwareCheckAdjustMode.class, name);
    }

    public static List<HardwareCheckAdjustMode> getEnumList() {
        return getEnumList(HardwareCheckAdjustMode.class);
    }
}
