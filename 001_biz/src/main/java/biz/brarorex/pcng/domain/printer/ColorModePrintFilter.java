/*
 * Restricts a printer to either grayscale-only or color-only jobs. The mode is an enum value kept
 * under one printer attribute. load reads it, with grayscale-only as the fallback, and save writes
 * it only while the filter is active. Print events and held events both reduce to a single
 * grayscale flag, which the shared check compares with the mode. When the two disagree, the check
 * returns a denial with DISALLOWED_COLOR_MODE.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ColorModePrintFilter extends PrintEventFilter {

    // -----------------------------------------------------------------------
    // Inner Classes
    // -----------------------------------------------------------------------

    /**
     * The enum for Color Mode. Use this enum's instead of a String for
     * compile-time safety.
     */
    public static final class ColorModeEnum extends LocalizedEnum {
        /**
         * Both constants are built through the private constructor, which nothing else in this
         * class calls, so these are the only instances it creates.
         */
        public static final ColorModeEnum COLOR_ONLY = new ColorModeEnum("COLOR_ONLY");;
        public static final ColorModeEnum GRAYSCALE_ONLY = new ColorModeEnum("GRAYSCALE_ONLY");

        private ColorModeEnum(String name) {
            super(name);
        }

        /**
         * Delegates to the LocalizedEnum helper keyed by ColorModeEnum.class and casts the result;
         * the map, list and iterator methods below delegate the same way.
         */
        public static ColorModeEnum getEnum(String code) {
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

    // -----------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------

    private static final String ATTR_PREFIX = "filter.colormode.";

    private static final String ATTR_COLOR_MODE = ATTR_PREFIX + "mode";

    /**
     * Public aliases for the two enum values; filter compares the current mode against
     * MODE_GRAY_SCALE_ONLY.
     */
    public static final ColorModeEnum MODE_COLOR_ONLY = ColorModeEnum.COLOR_ONLY;

    public static final ColorModeEnum MODE_GRAY_SCALE_ONLY = ColorModeEnum.GRAYSCALE_ONLY;

    // -----------------------------------------------------------------------
    // Instance Data
    // -----------------------------------------------------------------------

    private ColorModeEnum _colorMode = ColorModeEnum.GRAYSCALE_ONLY;

    // -----------------------------------------------------------------------
    // Public Methods
    // -----------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void load(Printer p) {
        Attributes<PrinterAttribute> attribs = p.getAttributes();
        // The fallback passed here matches the field's initial value, so a printer with no stored
        // mode behaves as grayscale-only.
        setColorMode(attribs.getEnum(ATTR_COLOR_MODE, ColorModeEnum.class,
                ColorModeEnum.GRAYSCALE_ONLY));
        loadActiveFlag(p);
    }

    /**
     * {@inheritDoc}
     */
    public void save(Printer p) {
        Attributes<PrinterAttribute> attribs = p.getAttributes();
        if (isActive()) {
            // The mode is only written while active; an inactive filter saves just its flag.
            attribs.setEnum(ATTR_COLOR_MODE, getColorMode());
        }
        saveActiveFlag(p);
    }

    /**
     * {@inheritDoc}
     */
    public String getAttributePrefix() {
        return ATTR_PREFIX;
    }

    /**
     * {@inheritDoc}
     */
    public FilterResult filterPrintEvent(PrintEvent printEvent, Printer pd,
            RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {
        // PrintEvent spells it isGrayScale and HeldEvent isGrayscale; both feed the same boolean
        // into filter.
        return filter(printEvent.isGrayScale());
    }

    public FilterResult filterHeldEvent(HeldEvent heldEvent, Printer pd,
            RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {
        return filter(heldEvent.isGrayscale());
    }

    /**
     * Only GRAYSCALE_ONLY is tested explicitly, so any other mode, including a null set through
     * setColorMode, takes the color-only branch. For example, in color-only mode a grayscale job
     * is denied and a color job is allowed.
     */
    private FilterResult filter(boolean grayscale) {
        if (!isActive()) {
            return FilterResult.ALLOWED;
        } else if (MODE_GRAY_SCALE_ONLY.equals(getColorMode())) {
            if (grayscale) {
                // it's grayscale, we're gray scale mode only, we're okay
                return FilterResult.ALLOWED;
            } else {
                // it's not gray scale, we're in gray scale only mode, We fail.
                return new FilterResult(false, PrintDeniedReasonEnum.DISALLOWED_COLOR_MODE);
            }
        } else {

            // then we're in color mode...
            if (!grayscale) {
                // it's color, we're color mode only, we're okay
                return FilterResult.ALLOWED;
            } else {
                // color only, and not color, we fail.
                return new FilterResult(false, PrintDeniedReasonEnum.DISALLOWED_COLOR_MODE);
            }
        }
    }

    public ColorModeEnum getColorMode() {
        return _colorMode;
    }

    public void setColorMode(ColorModeEnum colorMode) {
        _colorMode = colorMode;
    }

    /** {@inheritDoc} */
    public String toString() {
        // The null guard lets toString run after setColorMode(null), printing an empty mode name.
        return ObjectUtils
                .createToStringBuilder(this)
                .append("active", isActive())
                .append("colorMode",
                        (getColorMode() == null) ? "" : getColorMode().getName()).toString();
    }
}
