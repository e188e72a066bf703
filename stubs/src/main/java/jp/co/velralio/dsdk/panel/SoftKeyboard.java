// Stand-in for the device platform's jp.co.velralio.dsdk.panel.SoftKeyboard, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class SoftKeyboard {
    public SoftKeyboard(jp.co.velralio.dsdk.panel.Window p0, jp.co.velralio.dsdk.panel.Text p1, java.lang.String p2, int p3, jp.co.velralio.dsdk.panel.Language p4, boolean p5) {}
    public void addKeyListener(Object p0) {}
    public String getStrdata() { return null; }
    public void show() {}
}
