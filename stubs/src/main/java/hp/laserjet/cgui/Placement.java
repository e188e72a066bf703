// Stand-in for the device platform's hp.laserjet.cgui.Placement, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.cgui;

public class Placement {
    public static final Placement Left = new Placement();
    public static final Placement Centered = new Placement();
    public static final Placement Right = new Placement();

    private Placement() {
    }
}
