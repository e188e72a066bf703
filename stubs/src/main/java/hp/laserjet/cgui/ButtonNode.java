// Stand-in for the device platform's hp.laserjet.cgui.ButtonNode, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.cgui;

import java.util.Vector;

public class ButtonNode extends BaseNode {
    private final Vector listeners = new Vector();
    private Image upImage;
    private Image downImage;

    public ButtonNode(String name, int id) {
        super(name, id);
    }

    public void addButtonListener(IButtonListener listener) {
        listeners.add(listener);
    }

    public void setImages(Image upImage, Image downImage) {
        this.upImage = upImage;
        this.downImage = downImage;
    }
}
