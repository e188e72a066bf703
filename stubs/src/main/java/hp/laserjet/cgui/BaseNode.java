// Stand-in for the device platform's hp.laserjet.cgui.BaseNode, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.cgui;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A node of the panel's display tree: a titled, positioned area with child nodes. The platform
 * redraws a node marked dirty.
 */
public class BaseNode {
    private final String name;
    private final int id;
    private final Vector children = new Vector();
    private String title;
    private Placement placement;
    private Font titleFont;
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean visible = true;
    private boolean volatileNode;
    private boolean dirty;

    public BaseNode(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitle(String title, Placement placement, int xOffset, int yOffset, Font font) {
        this.title = title;
        this.placement = placement;
        this.titleFont = font;
    }

    public void setTitle(String title, Placement placement, VerticalTightness tightness, int xOffset, int yOffset, Font font) {
        setTitle(title, placement, xOffset, yOffset, font);
    }

    public Font getTitleFont() {
        return titleFont;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setVolatile(boolean volatileNode) {
        this.volatileNode = volatileNode;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setDirtyTrue() {
        setDirty(true);
    }

    public void invalidate() {
        setDirty(true);
    }

    public void addChild(BaseNode child) {
        children.add(child);
    }

    public void removeChild(BaseNode child) {
        children.remove(child);
    }

    public Enumeration getChildrenEnum() {
        return children.elements();
    }

    /**
     * Leaves the application's screens for the device's home screen.
     */
    public void returnToHomeScreen() {
    }
}
