// Stand-in for the device platform's jp.co.velralio.dsdk.panel.Component, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class Component {
    public int getHeight() { return 0; }
    public Container getParent() { return null; }
    public int getWidth() { return 0; }
    public int getX() { return 0; }
    public int getY() { return 0; }
    public boolean isValid() { return false; }
    public void setBounds(int p0, int p1, int p2, int p3) {}
}
