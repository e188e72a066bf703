// Stand-in for the device platform's hp.laserjet.security.agent.SecuritySubject, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.security.agent;

import hp.laserjet.security.services.AttrValue;

import java.util.HashMap;
import java.util.Map;

public class SecuritySubject {
    private final Map<String, AttrValue> attributes = new HashMap<String, AttrValue>();
    private int result;
    private String errorData;

    public void setAttribute(String name, AttrValue value) {
        attributes.put(name, value);
    }

    public void setErrorData(String errorData) {
        this.errorData = errorData;
    }

    public void setResult(int result) {
        this.result = result;
    }

    /**
     * The agent's answer: 0 signed in; otherwise not signed in, with getErrorData telling why.
     */
    public int getResult() {
        return result;
    }

    public String getErrorData() {
        return errorData;
    }
}
