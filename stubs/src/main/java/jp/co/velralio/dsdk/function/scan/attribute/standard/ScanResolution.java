// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.standard.ScanResolution, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute.standard;

/** Scan resolution across and along the feed direction, in the given units. */
public class ScanResolution implements jp.co.velralio.dsdk.function.Attribute {
    private final int crossFeed;
    private final int feed;
    private final int units;

    public ScanResolution(int crossFeed, int feed, int units) {
        this.crossFeed = crossFeed;
        this.feed = feed;
        this.units = units;
    }

    /** Gives e.g. "200x200 dpi" for the resolution converted to the given units. */
    public String toString(int units, String unitsName) {
        return (crossFeed * this.units / units) + "x" + (feed * this.units / units)
                + (unitsName != null ? " " + unitsName : "");
    }
}
