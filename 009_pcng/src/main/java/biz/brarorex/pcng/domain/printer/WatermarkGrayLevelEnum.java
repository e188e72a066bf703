/*
 * Fixed set of watermark gray levels (BLACK, DARK, MEDIUM, LIGHT and OUTLINE), each built once
 * from its name. The constructor is private, so no other instances can be created outside this
 * class. getEnum and getEnumList pass this class to the inherited lookups, and getEnum casts the
 * result back to this type.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class WatermarkGrayLevelEnum extends LocalizedEnum {

    public static final WatermarkGrayLevelEnum BLACK = new WatermarkGrayLevelEnum("BLACK");
    public static final WatermarkGrayLevelEnum DARK = new WatermarkGrayLevelEnum("DARK");
    public static final WatermarkGrayLevelEnum MEDIUM = new WatermarkGrayLevelEnum("MEDIUM");
    public static final WatermarkGrayLevelEnum LIGHT = new WatermarkGrayLevelEnum("LIGHT");
    public static final WatermarkGrayLevelEnum OUTLINE = new WatermarkGrayLevelEnum("OUTLINE");

    private WatermarkGrayLevelEnum(String name) {
        super(name);
    }

    public static WatermarkGrayLevelEnum getEnum(String watermarkGrayLevel) {
        return (WatermarkGrayLevelEnum) getEnum(WatermarkGrayLevelEnum.class, watermarkGrayLevel);
    }


    public static List<WatermarkGrayLevelEnum> getEnumList() {

        return getEnumList(WatermarkGrayLevelEnum.class);
    }
}
