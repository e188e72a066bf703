// Stand-in for the device platform's jp.co.velralio.dsdk.panel.Window, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class Window extends Container {
    public void addKeyListener(Object p0) {}
    public void add(jp.co.velralio.dsdk.panel.Component p0) {}
    public void add(jp.co.velralio.dsdk.panel.Label p0) {}
    public void add(jp.co.velralio.dsdk.panel.LabelArea p0) {}
    public void dispose() {}
    public int getHeight() { return 0; }
    public Window[] getOwnedWindows() { return new Window[0]; }
    public int getWidth() { return 0; }
    public void repaint() {}
}
