// Stand-in for the device platform's hp.laserjet.security.agent.AuthCallback, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.security.agent;

public interface AuthCallback {
    void authDone(SecuritySubject subject);
}
