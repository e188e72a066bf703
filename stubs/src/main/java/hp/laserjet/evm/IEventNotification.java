// Stand-in for the device platform's hp.laserjet.evm.IEventNotification, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.evm;

import hp.laserjet.GUID;

public interface IEventNotification {
    void Event(GUID eventId, int iUserData, int iEventData, EventBuffer eventBuffer);
}
