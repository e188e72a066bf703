// Stand-in for the device platform's jp.co.velralio.dsdk.function.Size2DSyntax, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function;

/** A two-dimensional size kept in micrometres. */
public class Size2DSyntax {
    public static final int INCH = 25400;
    public static final int MM = 1000;

    private final int x;
    private final int y;

    protected Size2DSyntax(float x, float y, int units) {
        this.x = Math.round(x * units);
        this.y = Math.round(y * units);
    }

    /** The height in the given units (micrometres per unit). */
    public float getY(int units) { return ((float) y) / units; }
}
