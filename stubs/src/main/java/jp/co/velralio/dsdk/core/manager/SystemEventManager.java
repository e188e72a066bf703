// Stand-in for the device platform's jp.co.velralio.dsdk.core.manager.SystemEventManager, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.core.manager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SystemEventManager {
    private static final SystemEventManager INSTANCE = new SystemEventManager();

    private final List<SystemEventListener> listeners = new CopyOnWriteArrayList<>();

    public static SystemEventManager getInstance() { return INSTANCE; }

    public void addListener(SystemEventListener listener) { listeners.add(listener); }

    public void removeListener(SystemEventListener listener) { listeners.remove(listener); }
}
