package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Represents how a "Scan To" is grouped or labelled for display in the device.
 */
public class ScanActionTypeLabelEnum extends LocalizedEnum {

    /**
     * These labels group scan actions for display on the device. Their names are the keys
     * getEnum(String) resolves, such as "EMAIL" for EMAIL.
     */
    public static final ScanActionTypeLabelEnum EMAIL = new ScanActionTypeLabelEnum("EMAIL");
    public static final ScanActionTypeLabelEnum FOLDER = new ScanActionTypeLabelEnum("FOLDER");
    public static final ScanActionTypeLabelEnum CLOUD = new ScanActionTypeLabelEnum("CLOUD");
    public static final ScanActionTypeLabelEnum FAX = new ScanActionTypeLabelEnum("FAX");
    public static final ScanActionTypeLabelEnum BIN = new ScanActionTypeLabelEnum("BIN");

    private static final long serialVersionUID = -8559045047098470479L;

    /**
     * 
     * @param labelName
     *            grouping of scan action this is related to
     */
    public ScanActionTypeLabelEnum(String labelName) {
        super(labelName);
    }

    public static ScanActionTypeLabelEnum getEnum(String name) {
        return (ScanActionTypeLabelEnum) getEnum(ScanActionTypeLabelEnum.class, name);
    }

    public static List<ScanActionTypeLabelEnum> getEnumList() {
        return getEnumList(ScanActionTypeLabelEnum.class);
    }
}
