// Stand-in for the device platform's hp.laserjet.security.agent.BaseAuthAgent, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.security.agent;

import hp.laserjet.GUID;

/**
 * An authentication agent known to the platform by its GUID; the platform calls
 * requestAuthentication when a user must sign in.
 */
public abstract class BaseAuthAgent {
    private final GUID guid;
    private String name;

    protected BaseAuthAgent(GUID guid) {
        this.guid = guid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void requestAuthentication(SecuritySubject subject, AuthCallback callback);
}
