/*
 * Lists the places a watermark can be printed, as named constants with a typed lookup by name and
 * a full list from the LocalizedEnum base.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Determines the position where a watermark will appear when printed.
 * 
 *
 */
public class WatermarkPositionEnum extends LocalizedEnum {

    private static final long serialVersionUID = -3183335508058172942L;

    public static final WatermarkPositionEnum BOTTOM = new WatermarkPositionEnum("BOTTOM");
    public static final WatermarkPositionEnum TOP = new WatermarkPositionEnum("TOP");
    public static final WatermarkPositionEnum CROSS = new WatermarkPositionEnum("CROSS");
    /** Currently only supported by PDFs */
    public static final WatermarkPositionEnum CUSTOM = new WatermarkPositionEnum("CUSTOM");

    /**
     * Private, so no code outside this class can create further positions.
     */
    private WatermarkPositionEnum(String name) {
        super(name);
    }

    /**
     * Casts the base lookup for the given position name to this type.
     */
    public static WatermarkPositionEnum getEnum(String watermarkPosition) {
        return (WatermarkPositionEnum) getEnum(WatermarkPositionEnum.class, watermarkPosition);
    }

    public static List<WatermarkPositionEnum> getEnumList() {
        return getEnumList(WatermarkPositionEnum.class);
    }

}
