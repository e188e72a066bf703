// Stand-in for the vendor's jp.co.fujixerox.xcp.accounting type Feature, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.accounting;

public class Feature
{
    public static final Feature COPY_FULL_COLOR = new Feature("COPY_FULL_COLOR");
    public static final Feature COPY_LIMITED_COLOR = new Feature("COPY_LIMITED_COLOR");
    public static final Feature COPY_MONOCHROME = new Feature("COPY_MONOCHROME");
    public static final Feature SCAN_FULL_COLOR = new Feature("SCAN_FULL_COLOR");
    public static final Feature SCAN_MONOCHROME = new Feature("SCAN_MONOCHROME");
    public static final Feature FAX_MONOCHROME = new Feature("FAX_MONOCHROME");
    public static final Feature IFAX_MONOCHROME = new Feature("IFAX_MONOCHROME");
    public static final Feature PRINT_FULL_COLOR = new Feature("PRINT_FULL_COLOR");
    public static final Feature PRINT_LIMITED_COLOR = new Feature("PRINT_LIMITED_COLOR");
    public static final Feature PRINT_MONOCHROME = new Feature("PRINT_MONOCHROME");

    private static final Feature[] VALUES = {
        COPY_FULL_COLOR,
        COPY_LIMITED_COLOR,
        COPY_MONOCHROME,
        SCAN_FULL_COLOR,
        SCAN_MONOCHROME,
        FAX_MONOCHROME,
        IFAX_MONOCHROME,
        PRINT_FULL_COLOR,
        PRINT_LIMITED_COLOR,
        PRINT_MONOCHROME
    };

    private final String name;

    private Feature(String name)
    {
        this.name = name;
    }

    public static jp.co.fujixerox.xcp.accounting.Feature[] values()
    {
        return VALUES.clone();
    }

    @Override
    public String toString()
    {
        return name;
    }
}
