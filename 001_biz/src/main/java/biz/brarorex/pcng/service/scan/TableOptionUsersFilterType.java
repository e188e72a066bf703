/*
 * Filter modes for the user lookup, written to and read from JSON as "all" or "groups".
 */
package biz.brarorex.pcng.service.scan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum TableOptionUsersFilterType {
    All("all"),
    Groups("groups");

    private final String name;

    TableOptionUsersFilterType(String name) {
        this.name = name;
    }

    @JsonValue
    public String getName() {
        return name;
    }

    /**
     * Matching ignores case, so "GROUPS" reads as Groups; any other value throws, which fails the
     * whole JSON parse.
     */
    @JsonCreator
    public static TableOptionUsersFilterType forValue(String value) {
        for (TableOptionUsersFilterType filter : TableOptionUsersFilterType.values()) {
            if (filter.getName().equalsIgnoreCase(value)) {
                return filter;
            }
        }
        throw new IllegalArgumentException("Unknown filter type: " + value);
    }
}
