// Stand-in for the device platform's jp.co.velralio.dsdk.panel.Component, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

/** A panel element: its bounds, visibility, enabled state and parent. */
public class Component {
    private int x, y, width, height;
    private boolean visible = true;
    private boolean enabled = true;
    Container parent;

    public int getHeight() { return height; }
    public Container getParent() { return parent; }
    public int getWidth() { return width; }
    public int getX() { return x; }
    public int getY() { return y; }
    public boolean isValid() { return visible; } // laid out and shown; a disposed window is no longer valid
    public void setBounds(int p0, int p1, int p2, int p3) { x = p0; y = p1; width = p2; height = p3; }
    public void setSize(int p0, int p1) { width = p0; height = p1; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean p0) { visible = p0; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean p0) { enabled = p0; }
    public void repaint() {}
}
