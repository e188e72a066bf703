// Stand-in for the device platform's hp.laserjet.cgui.BorderType, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.cgui;

public class BorderType {
    public static final BorderType Solid = new BorderType();

    private BorderType() {
    }
}
