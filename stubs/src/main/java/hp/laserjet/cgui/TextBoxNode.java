// Stand-in for the device platform's hp.laserjet.cgui.TextBoxNode, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.cgui;

import java.util.Vector;

public class TextBoxNode extends BaseNode {
    private final Vector listeners = new Vector();
    private String value;

    public TextBoxNode(String name, int id) {
        super(name, id);
    }

    public void addDataListener(IDataListener listener) {
        listeners.add(listener);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCurrentValue(String value) {
        this.value = value;
    }

    public void setTextBox(boolean multiLine, boolean masked, int x, int y, int width, int height) {
        setPosition(x, y);
        setSize(width, height);
    }
}
