// Stand-in for the device platform's jp.co.velralio.dsdk.system.SysEventManager, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.system;

public class SysEventManager {
    private static final SysEventManager INSTANCE = new SysEventManager();

    public static SysEventManager getInstance() { return INSTANCE; }
    public void requestVisibleXlet(java.lang.String productId) {}
}
