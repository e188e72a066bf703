// Stand-in for the device platform's hp.laserjet.cgui.Window2Node, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.cgui;

import java.util.Vector;

/**
 * A full-screen window with the panel's standard title bar and Start/Home/OK/Cancel/Help keys.
 */
public class Window2Node extends WindowNode {
    private final Vector listeners = new Vector();
    private String helpMsg;

    public Window2Node(String name, int id) {
        super(name, id);
    }

    public void addWindowListener(IWindowListener listener) {
        listeners.add(listener);
    }

    public void setWindowTitle(String title, Placement placement, VerticalTightness tightness, int xOffset, int yOffset, Font font) {
        setTitle(title, placement, tightness, xOffset, yOffset, font);
    }

    public void setWindowTitle(String title, Placement placement, int xOffset, int yOffset, Font font) {
        setTitle(title, placement, xOffset, yOffset, font);
    }

    public void setStart(boolean enabled) {
    }

    public void setHome(boolean enabled) {
    }

    public void setHelp(boolean enabled) {
    }

    public void setHelpMsg(String helpMsg) {
        this.helpMsg = helpMsg;
    }

    public void setOkay(boolean enabled, int x, int y) {
    }

    public void setCancel(boolean enabled, int x, int y) {
    }
}
