// Stand-in for the device platform's jp.co.velralio.dsdk.panel.Dialog, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

/** A window owned by another window; show() opens it over its owner. */
public class Dialog extends Window {
    private final Window owner;

    public Dialog(jp.co.velralio.dsdk.panel.Window p0) { this(p0, false); }
    public Dialog(jp.co.velralio.dsdk.panel.Frame p0) { this((Window) p0, false); }
    public Dialog(jp.co.velralio.dsdk.panel.Frame p0, boolean p1) { this((Window) p0, p1); }
    public Dialog(jp.co.velralio.dsdk.panel.Window p0, boolean p1) {
        owner = p0;
        setVisible(false);
        if (p0 != null) setBounds(0, 0, p0.getWidth(), p0.getHeight());
    }
    public void add(jp.co.velralio.dsdk.panel.AbstractLabel p0) { add((Component) p0); }
    public void add(jp.co.velralio.dsdk.panel.Pattern p0) {}
    public Window getOwner() { return owner; }
    public void show() {
        if (owner != null && !owner.ownedWindows.contains(this)) owner.ownedWindows.add(this);
        setVisible(true);
    }
    public void dispose() {
        if (owner != null) owner.ownedWindows.remove(this);
        super.dispose();
    }
}
