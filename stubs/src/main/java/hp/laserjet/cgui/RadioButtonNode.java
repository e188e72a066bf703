// Stand-in for the device platform's hp.laserjet.cgui.RadioButtonNode, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.cgui;

import java.util.Vector;

public class RadioButtonNode extends BaseNode {
    private final Vector listeners = new Vector();
    private String[] list = new String[0];
    private int value;

    public RadioButtonNode(String name, int id) {
        super(name, id);
    }

    public void addDataListener(IDataListener listener) {
        listeners.add(listener);
    }

    public void setItems(int first, int selected, int top, int count) {
        value = selected;
    }

    public void setList(String[] list) {
        this.list = list;
    }

    /**
     * @return the index of the selected item
     */
    public int getValue() {
        return value;
    }
}
