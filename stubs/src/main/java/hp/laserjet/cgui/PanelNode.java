// Stand-in for the device platform's hp.laserjet.cgui.PanelNode, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.cgui;

public class PanelNode extends BaseNode {
    public PanelNode(String name, int id) {
        super(name, id);
    }

    public PanelNode(String name, int id, int mode) {
        super(name, id);
    }
}
