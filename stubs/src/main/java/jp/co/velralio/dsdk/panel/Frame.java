// Stand-in for the device platform's jp.co.velralio.dsdk.panel.Frame, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class Frame extends Window {
    public void add(jp.co.velralio.dsdk.panel.Label p0) {}
    public int getHeight() { return 0; }
    public int getWidth() { return 0; }
    public void repaint() {}
}
