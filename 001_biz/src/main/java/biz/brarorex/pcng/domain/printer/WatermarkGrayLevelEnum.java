package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Determines the gray level to be applied to a watermark. This is NOT related to the color of the 
 * watermark, only the intensity of it.
 * 
 *
 */
public class WatermarkGrayLevelEnum extends LocalizedEnum {

    private static final long serialVersionUID = -6838472498311372862L;

    /**
     * The constructor is private, so these five are the only levels. Code that renders raster
     * output must handle OUTLINE, which raster does not support.
     */
    public static final WatermarkGrayLevelEnum BLACK = new WatermarkGrayLevelEnum("BLACK");
    public static final WatermarkGrayLevelEnum DARK = new WatermarkGrayLevelEnum("DARK");
    public static final WatermarkGrayLevelEnum MEDIUM = new WatermarkGrayLevelEnum("MEDIUM");
    public static final WatermarkGrayLevelEnum LIGHT = new WatermarkGrayLevelEnum("LIGHT");
    /** Currently not supported by raster */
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
