/*
 * Jackson-bound model of one entry in an entitlements payload; unknown JSON keys are ignored, and
 * `ClaimEntitlementsResponse` turns each entry into an `AvailableEntitlement`. The flat fields are
 * always read. At most one of the nested `usage`, `limit`, `date` and `other` objects is expected.
 * Any of them can be null when the key is missing. The consumer checks them in that order and uses
 * the first one that is present.
 */
package biz.brarorex.pcng.domain.subscriptions;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import javax.annotation.Nullable;

/**
 * With ignoreUnknown, extra properties the server adds do not fail deserialization of the entry.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AvailableEntitlementResponse {

    @JsonProperty("id")
    private String id;

    @JsonProperty("type")
    private String type;

    /**
     * The explicit JSON name binds the key "isLicensed" to this field, even though the getter is
     * named getLicensed.
     */
    @JsonProperty("isLicensed")
    private boolean isLicensed;

    @JsonProperty("isOverAllowance")
    private boolean isOverAllowance;

    /**
     * Only the usage branch of the consumer passes this flag on; limit, date and other
     * entitlements drop it.
     */
    @JsonProperty("isUnlimited")
    private boolean isUnlimited;

    /**
     * Null unless the payload carries a "usage" object; callers must null-check before reading its
     * counters.
     */
    @JsonProperty("usage")
    @Nullable
    private UsageEntitlement usage;

    @JsonProperty("limit")
    @Nullable
    private LimitEntitlement limit;

    @JsonProperty("date")
    @Nullable
    private DateEntitlement date;

    @JsonProperty("other")
    @Nullable
    private OtherEntitlement other;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public boolean getLicensed() {
        return isLicensed;
    }

    public boolean getOverAllowance() {
        return isOverAllowance;
    }

    public boolean isUnlimited() {
        return isUnlimited;
    }

    @Nullable
    public UsageEntitlement getUsage() {
        return usage;
    }

    @Nullable
    public LimitEntitlement getLimit() {
        return limit;
    }

    @Nullable
    public DateEntitlement getDate() {
        return date;
    }

    @Nullable
    public OtherEntitlement getOther() {
        return other;
    }

    /**
     * Usage counters. A missing key leaves the int at 0 rather than null, so absent and zero
     * cannot be told apart.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UsageEntitlement {
        @JsonProperty("total")
        private int total;

        @JsonProperty("current")
        private int current;

        @JsonProperty("available")
        private int available;

        @JsonProperty("limit")
        private int limit;

        public int getTotal() {
            return total;
        }

        public int getCurrent() {
            return current;
        }

        public int getAvailable() {
            return available;
        }

        public int getLimit() {
            return limit;
        }
    }

    /**
     * Limit payload; as with the usage counters, a missing key reads as 0.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LimitEntitlement {
        @JsonProperty("currentValue")
        private int currentValue;

        @JsonProperty("limit")
        private int limit;

        public int getCurrentValue() {
            return currentValue;
        }

        public int getLimit() {
            return limit;
        }
    }


    /**
     * Free-form entitlement whose value stays a string; requestValue may be absent.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OtherEntitlement {
        @JsonProperty("value")
        private String value;

        @Nullable
        @JsonProperty("requestValue")
        private String requestValue;

        public String getValue() {
            return value;
        }

        public String getRequestValue() {
            return requestValue;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DateEntitlement {

        /**
         * The pattern expects whole seconds and a literal 'Z' suffix, and it is read as UTC. A
         * timestamp with fractional seconds or a numeric offset does not match this layout.
         */
        @Nullable
        @JsonProperty("expiryDate")
        @JsonFormat(
                shape = JsonFormat.Shape.STRING,
                pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'",
                timezone = "UTC")
        private Date expiryDate;

        @JsonProperty("requestValue")
        @JsonFormat(
                shape = JsonFormat.Shape.STRING,
                pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'",
                timezone = "UTC")
        private Date requestValue;

        @Nullable
        public Date getExpiryDate() {
            return expiryDate;
        }

        public Date getRequestValue() {
            return requestValue;
        }
    }
}
