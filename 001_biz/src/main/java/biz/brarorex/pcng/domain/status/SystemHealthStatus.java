/*
 * A sorted map from name to Status that is itself a Status, so component statuses nest and iterate
 * in key order.
 */
package biz.brarorex.pcng.domain.status;

import java.util.Map;
import java.util.TreeMap;

public class SystemHealthStatus extends TreeMap<String, Status> implements Status {

    private static final long serialVersionUID = 4022797559815686675L;

    public SystemHealthStatus(final Map<String, Status> statuses) {
        super();
        // Copies every entry; a null map throws.
        this.putAll(statuses);
    }
}
