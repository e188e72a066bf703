// Stand-in for the device platform's hp.laserjet.cgui.VerticalTightness, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.cgui;

public class VerticalTightness {
    public static final VerticalTightness NoLead = new VerticalTightness();

    private VerticalTightness() {
    }
}
