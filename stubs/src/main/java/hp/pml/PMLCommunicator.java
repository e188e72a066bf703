// Stand-in for the device platform's hp.pml.PMLCommunicator, which no package registry serves.
// It holds only the members this project calls, with plain behaviour: PML objects live in memory.

package hp.pml;

import java.util.HashMap;
import java.util.Map;

public class PMLCommunicator {

    private static final Map<String, Integer> objects = new HashMap<String, Integer>();

    public static synchronized Integer GetPMLSignedIntegerObject(String oid) {
        Integer value = objects.get(oid);
        return value == null ? Integer.valueOf(0) : value;
    }

    public static synchronized void SetPMLSignedIntegerObject(String oid, Integer value) {
        objects.put(oid, value);
    }
}
