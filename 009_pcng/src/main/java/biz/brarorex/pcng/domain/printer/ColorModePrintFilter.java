/*
 * Print filter that allows either only grayscale jobs or only color jobs, depending on a mode
 * stored in the printer's attributes under filter.colormode.mode. load reads the mode, defaulting
 * to grayscale-only, along with the active flag; save writes the mode only while active.
 * filterPrintEvent compares the job's grayscale flag with the mode and denies a mismatch with
 * DISALLOWED_COLOR_MODE. The nested ColorModeEnum supplies the two modes as LocalizedEnum
 * constants.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A print filter that only allows either colour jobs, or black and white.
 */
public class ColorModePrintFilter extends PrintEventFilter {

    private static final String ATTR_PREFIX = "filter.colormode.";
    private static final String ATTR_COLOR_MODE = ATTR_PREFIX + "mode";

    public static final ColorModeEnum MODE_COLOR_ONLY = ColorModeEnum.COLOR_ONLY;
    public static final ColorModeEnum MODE_GRAY_SCALE_ONLY = ColorModeEnum.GRAYSCALE_ONLY;

    /**
     * Stays grayscale-only until load or setColorMode replaces it.
     */
    private ColorModeEnum _colorMode = ColorModeEnum.GRAYSCALE_ONLY;

    public ColorModePrintFilter() {
    }

    @Override
    public void load(Printer printer) {
        Attributes attribs = printer.getAttributes();
        // A missing attribute falls back to GRAYSCALE_ONLY; the lookup's result is cast back to
        // this enum type.
        setColorMode((ColorModeEnum)attribs.getEnum(ATTR_COLOR_MODE, ColorModeEnum.class, ColorModeEnum.GRAYSCALE_ONLY));
        loadActiveFlag(printer);
    }

    @Override
    public void save(Printer printer) {
        Attributes attribs = printer.getAttributes();
        if (isActive()) {
            attribs.setEnum(ATTR_COLOR_MODE, getColorMode());
        }
        saveActiveFlag(printer);
    }

    @Override
    public String getAttributePrefix() {
        return ATTR_PREFIX;
    }

    @Override
    public FilterResult filterPrintEvent(PrintEvent printEvent, final Printer printer,
                                         RecentPrintEventHistoryStore printHistoryStore, final User associatedUser) {
        if (!isActive()) {
            return FilterResult.ALLOWED;
        }

        // Any mode other than GRAYSCALE_ONLY takes the color-only branch, including a null mode
        // set through setColorMode, and that branch denies grayscale jobs.
        if (MODE_GRAY_SCALE_ONLY.equals(getColorMode())) {
            if (printEvent.isGrayScale()) {
                return FilterResult.ALLOWED;
            } else {
                return new FilterResult(false, PrintDeniedReasonEnum.DISALLOWED_COLOR_MODE);
            }
        } else {
            if (!printEvent.isGrayScale()) {
                return FilterResult.ALLOWED;
            } else {
                return new FilterResult(false, PrintDeniedReasonEnum.DISALLOWED_COLOR_MODE);
            }
        }
    }

    public ColorModeEnum getColorMode() {
        return _colorMode;
    }

    public void setColorMode(ColorModeEnum pColorMode) {
        _colorMode = pColorMode;
    }

    @Override
    public String toString() {
        // A null mode is printed as an empty string instead of failing.
        return ObjectUtils.createToStringBuilder(this).append("active", isActive()).append(
                "colorMode", getColorMode() == null ? "" : getColorMode().getName()).toString();
    }

    /**
     * Fixed set of two modes; the static helpers pass this class to LocalizedEnum's class-keyed
     * lookups, so callers can resolve a mode by code, list the modes or iterate over them.
     */
    public static final class ColorModeEnum extends LocalizedEnum {
        public static final ColorModeEnum COLOR_ONLY = new ColorModeEnum("COLOR_ONLY");
        public static final ColorModeEnum GRAYSCALE_ONLY = new ColorModeEnum("GRAYSCALE_ONLY");

        private ColorModeEnum(final String name) {
            super(name);
        }

        public static ColorModeEnum getEnum(final String code) {
            return (ColorModeEnum) getEnum(ColorModeEnum.class, code);
        }

        public static Map<String, ColorModeEnum> getEnumMap() {
            return getEnumMap(ColorModeEnum.class);
        }

        public static List<ColorModeEnum> getEnumList() {
            return getEnumList(ColorModeEnum.class);
        }

        public static Iterator<ColorModeEnum> iterator() {
            return iterator(ColorModeEnum.class);
        }
    }
}
