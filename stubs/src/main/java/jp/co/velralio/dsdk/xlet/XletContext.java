// Stand-in for the device platform's jp.co.velralio.dsdk.xlet.XletContext, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.xlet;

public class XletContext {
    public jp.co.velralio.dsdk.panel.Container getContainer() { return null; }
    public Object getXletProperty(java.lang.String p0) { return null; }
}
