/*
 * Maps payload type strings to kinds; fromString ignores case, so "usageentitlement" gives Usage,
 * and unmatched or null input gives Unknown.
 */
package biz.brarorex.pcng.domain.subscriptions;

import java.util.Arrays;

public enum EntitlementType {

    Unknown("Unknown"),
    Usage("UsageEntitlement"),
    Date("DateEntitlement"),
    Limit("LimitEntitlement"),
    Other("OtherEntitlement");

    private final String type;

    EntitlementType(String type) {
        this.type = type;
    }

    public String type() {
        return type;
    }

    public static EntitlementType fromString(String type) {
        return Arrays.stream(values())
                .filter(t -> t.type.equalsIgnoreCase(type))
                .findFirst().orElse(Unknown);
    }

}
