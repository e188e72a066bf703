/*
 * Fixed set of watermark positions: BOTTOM, TOP and CUSTOM. WatermarkParams emits its millimetre
 * offsets only for CUSTOM. The private constructor limits the set to these three, and getEnum
 * casts the inherited lookup result to this type.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class WatermarkPositionEnum extends LocalizedEnum {

    public static final WatermarkPositionEnum BOTTOM = new WatermarkPositionEnum("BOTTOM");
    public static final WatermarkPositionEnum TOP = new WatermarkPositionEnum("TOP");
    public static final WatermarkPositionEnum CUSTOM = new WatermarkPositionEnum("CUSTOM");

    private WatermarkPositionEnum(String name) {
        super(name);
    }

    public static WatermarkPositionEnum getEnum(String watermarkPosition) {
        return (WatermarkPositionEnum) getEnum(WatermarkPositionEnum.class, watermarkPosition);
    }


    public static List<WatermarkPositionEnum> getEnumList() {

        return getEnumList(WatermarkPositionEnum.class);
    }
}
