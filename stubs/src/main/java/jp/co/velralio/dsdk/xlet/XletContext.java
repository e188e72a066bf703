// Stand-in for the device platform's jp.co.velralio.dsdk.xlet.XletContext, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.xlet;

public class XletContext {
    public Object getContainer() { return null; }
    public String getXletProperty(java.lang.String p0) { return null; }
}
