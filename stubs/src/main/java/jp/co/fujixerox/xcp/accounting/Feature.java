// Stand-in for the vendor's jp.co.fujixerox.xcp.accounting type Feature, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.accounting;

public class Feature
{
    public static final Feature COPY_FULL_COLOR = new Feature();
    public static final Feature COPY_LIMITED_COLOR = new Feature();
    public static final Feature COPY_MONOCHROME = new Feature();
    public static final Feature SCAN_FULL_COLOR = new Feature();
    public static final Feature SCAN_MONOCHROME = new Feature();
    public static final Feature FAX_MONOCHROME = new Feature();
    public static final Feature IFAX_MONOCHROME = new Feature();
    public static final Feature PRINT_FULL_COLOR = new Feature();
    public static final Feature PRINT_LIMITED_COLOR = new Feature();
    public static final Feature PRINT_MONOCHROME = new Feature();

    public Feature()
    {
    }

    public jp.co.fujixerox.xcp.accounting.Feature[] values()
    {
        return null;
    }
}
