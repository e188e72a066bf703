// Stand-in for the device platform's jp.co.velralio.dsdk.panel.Dialog, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class Dialog extends Window {
    public Dialog(jp.co.velralio.dsdk.panel.Window p0) {}
    public Dialog(jp.co.velralio.dsdk.panel.Frame p0) {}
    public Dialog(jp.co.velralio.dsdk.panel.Window p0, boolean p1) {}
    public Dialog(jp.co.velralio.dsdk.panel.Frame p0, boolean p1) {}
    public void add(jp.co.velralio.dsdk.panel.AbstractLabel p0) {}
    public void add(jp.co.velralio.dsdk.panel.Component p0) {}
    public void add(jp.co.velralio.dsdk.panel.Label p0) {}
    public void add(jp.co.velralio.dsdk.panel.LabelArea p0) {}
    public void add(jp.co.velralio.dsdk.panel.Pattern p0) {}
    public Component[] getComponents() { return new Component[0]; }
    public int getHeight() { return 0; }
    public Window getOwner() { return null; }
    public Container getParent() { return null; }
    public int getWidth() { return 0; }
    public void repaint() {}
    public void show() {}
}
