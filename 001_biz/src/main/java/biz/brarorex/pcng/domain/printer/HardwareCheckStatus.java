package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Result of comparing a print job's logged pages with the device's hardware page counts. The names are
 * stored in six-character columns.
 */
public class HardwareCheckStatus extends LocalizedEnum {

    private static final long serialVersionUID = 1L;

    /** No hardware check has been done for the job. */
    public static final HardwareCheckStatus NOT_CHECKED = new HardwareCheckStatus("NOCHK");
    /** Checked, and the hardware counts matched the logged job. */
    public static final HardwareCheckStatus CHECKED = new HardwareCheckStatus("CHK");
    /** Checked, the counts differed and the job's charge has not been adjusted. */
    public static final HardwareCheckStatus CHECKED_NOT_ADJUSTED = new HardwareCheckStatus("CHKNA");
    /** Checked, the counts differed and the job's charge was adjusted. */
    public static final HardwareCheckStatus CHECKED_ADJUSTED = new HardwareCheckStatus("CHKADJ");

    private HardwareCheckStatus(String name) {
        super(name);
    }

    public static HardwareCheckStatus getEnum(String name) {
        return (HardwareCheckStatus) getEnum(HardwareCheckStatus.class, name);
    }

    public static List<HardwareCheckStatus> getEnumList() {
        return getEnumList(HardwareCheckStatus.class);
    }
}
