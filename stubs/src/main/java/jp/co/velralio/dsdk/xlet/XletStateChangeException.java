// Stand-in for the device platform's jp.co.velralio.dsdk.xlet.XletStateChangeException, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.xlet;

public class XletStateChangeException extends RuntimeException {
    public XletStateChangeException(java.lang.String p0) { super(p0); }
}
