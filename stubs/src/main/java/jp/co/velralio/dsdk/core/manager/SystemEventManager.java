// Stand-in for the device platform's jp.co.velralio.dsdk.core.manager.SystemEventManager, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.core.manager;

public class SystemEventManager {
    public static Object getInstance() { return null; }
}
