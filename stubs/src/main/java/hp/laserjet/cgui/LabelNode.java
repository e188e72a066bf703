// Stand-in for the device platform's hp.laserjet.cgui.LabelNode, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.cgui;

public class LabelNode extends BaseNode {
    public LabelNode(String name, int id) {
        super(name, id);
    }

}
