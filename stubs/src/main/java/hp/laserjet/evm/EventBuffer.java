// Stand-in for the device platform's hp.laserjet.evm.EventBuffer, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.evm;

public class EventBuffer {
}
