// Stand-in for the device platform's hp.laserjet.evm.LJEvmListener, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.evm;

import hp.laserjet.GUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of event listeners; the platform delivers each event to the listeners added for it.
 */
public class LJEvmListener {
    private static final Map<GUID, List<IEventNotification>> listeners = new HashMap<GUID, List<IEventNotification>>();

    public static synchronized void AddListenerForEvent(IEventNotification listener, GUID eventId) {
        listeners.computeIfAbsent(eventId, k -> new ArrayList<IEventNotification>()).add(listener);
    }

    public static synchronized void RemoveListenerFromEvent(IEventNotification listener, GUID eventId) {
        List<IEventNotification> list = listeners.get(eventId);
        if (list != null) {
            list.remove(listener);
        }
    }
}
