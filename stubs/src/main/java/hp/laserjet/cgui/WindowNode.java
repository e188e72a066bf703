// Stand-in for the device platform's hp.laserjet.cgui.WindowNode, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.cgui;

public class WindowNode extends BaseNode {
    public WindowNode(String name, int id) {
        super(name, id);
    }
}
