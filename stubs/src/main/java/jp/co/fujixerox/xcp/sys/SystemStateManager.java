// Stand-in for the vendor's jp.co.fujixerox.xcp.sys type SystemStateManager, which no package registry serves.
// It holds only the members this project calls: the registry of the listeners that the platform
// tells of power state changes (a machine without the device has none to tell).

package jp.co.fujixerox.xcp.sys;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SystemStateManager
{
    private static final SystemStateManager INSTANCE = new SystemStateManager();

    private final List<SystemStateEventListener> listeners = new CopyOnWriteArrayList<SystemStateEventListener>();

    public static SystemStateManager getInstance()
    {
        return INSTANCE;
    }

    public void addSystemStateListener(SystemStateEventListener listener)
    {
        listeners.add(listener);
    }

    public void removeSystemStateListener(SystemStateEventListener listener)
    {
        listeners.remove(listener);
    }
}
