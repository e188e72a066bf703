/*
 * Defines GRAYSCALE and NOT_GRAYSCALE as LocalizedEnum constants, resolved by name with getEnum
 * and listed with getEnumList.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class GrayScaleEnum extends LocalizedEnum {
    /**
     * A fixed UID keeps Java-serialized values of this type readable across rebuilds.
     */
    private static final long serialVersionUID = -2488184587301264698L;
    public static final GrayScaleEnum GRAYSCALE = new GrayScaleEnum("GRAYSCALE");
    public static final GrayScaleEnum NOT_GRAYSCALE = new GrayScaleEnum("NOT_GRAYSCALE");

    public GrayScaleEnum(String name) {
        super(name);
    }

    public static GrayScaleEnum getEnum(String name) {
        return (GrayScaleEnum) getEnum(GrayScaleEnum.class, name);
    }

    public static List<GrayScaleEnum> getEnumList() {
        return getEnumList(GrayScaleEnum.class);
    }
}
