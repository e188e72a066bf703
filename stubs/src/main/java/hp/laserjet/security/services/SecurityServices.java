// Stand-in for the device platform's hp.laserjet.security.services.SecurityServices, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.security.services;

public class SecurityServices {
    public static boolean isSessionActive() {
        return false;
    }
}
