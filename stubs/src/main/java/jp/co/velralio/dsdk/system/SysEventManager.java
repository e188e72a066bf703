// Stand-in for the device platform's jp.co.velralio.dsdk.system.SysEventManager, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.system;

public class SysEventManager {
    public static Object getInstance() { return null; }
}
