/*
 * Holds one entitlement granted to an installation: an id, licensing flags, and at most one
 * payload, which is a usage count, a numeric limit, an expiry date or a free-form string. Static
 * factories build each kind through private constructors. Each constructor first sets the id and
 * flags, then the matching payload and type. An entitlement with no payload keeps a null type.
 * Getters fall back to zero or null when their payload is absent, and the is... predicates compare
 * the id with Entitlement constants. initUnlicensedEntitlement and the copy constructor return
 * independent copies, so resetting a copy leaves its source unchanged.
 */
package biz.brarorex.pcng.domain.subscriptions;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class AvailableEntitlement {

    private final String id;
    /**
     * Stays null for entitlements built by NewUnknownEntitlement, since only the payload
     * constructors assign it.
     */
    private EntitlementType type;
    /**
     * Not final so revokeLicense and initUnlicensedEntitlement can clear it after construction.
     */
    private boolean isLicensed;
    private final boolean isOverAllowance;
    private boolean isUnlimited;
    /**
     * Changed only by applyUsageRestriction and releaseUsageRestriction. The copy constructor
     * carries it over and initUnlicensedEntitlement resets it to false. It plays no part in equals
     * or hashCode.
     */
    private boolean hasUsageRestriction;

    /**
     * Each factory sets exactly one of the four payloads, and NewUnknownEntitlement sets none. The
     * copy constructor copies whichever are present.
     */
    @Nullable
    private Usage usage;

    @Nullable
    private Limit limit;

    @Nullable
    private DateEntitlement date;

    @Nullable
    private Other other;

    //region "constructors"
    private AvailableEntitlement(String id, boolean isLicensed, boolean isOverAllowance) {
        this.id = id;
        this.isLicensed = isLicensed;
        this.isOverAllowance = isOverAllowance;
    }

    private AvailableEntitlement(String id, boolean isLicensed, boolean isOverAllowance, boolean isUnlimited, int available, int limit, int currentUsage, int totalUsage) {
        this(id, isLicensed, isOverAllowance);

        this.isUnlimited = isUnlimited;

        type = EntitlementType.Usage;
        // The arguments arrive as available, limit, current, total, but Usage takes total,
        // current, available, limit, so they are reordered here.
        usage = new Usage(totalUsage, currentUsage, available, limit);
    }

    private AvailableEntitlement(String id, boolean isLicensed, boolean isOverAllowance, int limit, int requestValue) {
        this(id, isLicensed, isOverAllowance);
        type = EntitlementType.Limit;
        // The request value is kept as the Limit's currentValue. The limit argument is what
        // getLimitEntitlementValue later returns.
        this.limit = new Limit(requestValue, limit);
    }

    private AvailableEntitlement(String id, boolean isLicensed, boolean isOverAllowance, Date expiryDate, Date requestValue) {
        this(id, isLicensed, isOverAllowance);
        type = EntitlementType.Date;
        date = new DateEntitlement(expiryDate, requestValue);
    }

    private AvailableEntitlement(String id, boolean isLicensed, boolean isOverAllowance, String value, String requestValue) {
        this(id, isLicensed, isOverAllowance);
        type = EntitlementType.Other;
        other = new Other(value, requestValue);
    }
    //endregion

    public String getId() {
        return id;
    }

    /**
     * Returns the stored available count, not the figure computed by calculateAvailableUsage.
     * Gives zero when there is no usage payload.
     */
    public int getAvailableUsageEntitlement() {
        return (usage == null) ? 0 : usage.available;
    }

    public void applyUsageRestriction() {
        hasUsageRestriction = true;
    }

    public void releaseUsageRestriction() {
        hasUsageRestriction = false;
    }

    public int getUsageEntitlementValue() {
        return (usage == null) ? 0 : usage.limit;
    }

    /**
     * Gives null rather than zero when there is no limit payload, so callers can tell a missing
     * limit from a limit of 0.
     */
    @Nullable
    public Integer getLimitEntitlementValue() { return (limit == null) ? null : limit.limit; }

    public int getCurrentUsage() {
        return (usage == null) ? 0 : usage.current;
    }

    public int getTotalUsage() {
        return (usage == null) ? 0 : usage.total;
    }

    /**
     * Subtracts what other sites hold from this entitlement's limit. With limit 100, total 70 and
     * current 30, other sites claim 40 and 60 remains. The result goes negative when other sites
     * exceed the limit. Without a usage payload all three getters give 0, so the result is 0.
     */
    public int calculateAvailableUsage() {
        final int usageClaimedByOtherSites = (getTotalUsage() - getCurrentUsage());
        return getUsageEntitlementValue() - usageClaimedByOtherSites;
    }

    public boolean isUnrestrictedExtrasEntitlement() {
        return Entitlement.UNRESTRICTED_EXTRAS.id().equals(id);
    }

    /**
     * Matches on id alone, so it holds whatever payload kind the entitlement carries.
     */
    public boolean isPresent(@NotNull Entitlement entitlement) {
        return entitlement.id().equals(id);
    }

    @NotNull
    public static AvailableEntitlement initUnlicensedEntitlement(AvailableEntitlement o) {
        // Works on a copy so the argument keeps its licensed state and payload values.
        AvailableEntitlement entitlement = new AvailableEntitlement(o);
        entitlement.isLicensed = false;
        entitlement.isUnlimited = false;
        entitlement.hasUsageRestriction = false;

        // Only the first present payload is reset, in the order usage, limit, other, date.
        if (entitlement.usage != null) {
            // Negating the total turns the whole claimed amount into a shortfall: a total of 12
            // becomes available -12 against a limit of 0.
            entitlement.usage.available = -entitlement.usage.total;
            entitlement.usage.limit = 0;
        } else if (entitlement.limit != null) {
            entitlement.limit.limit = 0;
        } else if (entitlement.other != null) {
            entitlement.other.value = "";
        } else if (entitlement.date != null) {
            // Moves the expiry to one second before now, so the date is already in the past when
            // the copy is returned.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, -1);
            Date yesterday = calendar.getTime();
            entitlement.date.expiryDate = yesterday;
        }
        return entitlement;
    }

    /**
     * True only when the id's Entitlement reports job ticketing and a usage payload with a
     * positive limit exists. A zero limit, as left by initUnlicensedEntitlement, gives false.
     */
    public boolean isJobTicketingEntitlementUsage() {
        return Entitlement.fromId(id).isJobTicketingEntitlement()
                && usage != null && usage.limit > 0;
    }

    public boolean isPaymentGatewayEntitlementUsage() {
        return Entitlement.fromId(id).isPaymentGatewayEntitlement()
                && usage != null && usage.limit > 0;
    }

    public boolean isReleaseStationEntitlement() {
        return Entitlement.RELEASE_STATIONS_LICENSED.id().equals(id);
    }

    public boolean isAdvancedClientsEntitlement() {
        return Entitlement.ADVANCED_CLIENTS_LICENSED.id().equals(id);
    }

    public boolean isUsersEntitlement() {
        return Entitlement.USERS_LICENSED.id().equals(id);
    }

    public boolean isEdition() {
        return Entitlement.EDITION.id().equals(id);
    }

    /**
     * Null both when there is no other payload and when its stored value is null.
     */
    public String getOtherEntitlementValue() {
        return (other != null) ? other.value : null;
    }

    public boolean isSupportExpiryDate() {
        return Entitlement.SUPPORT_EXPIRY_DATE.id().equals(id);
    }

    public boolean isUpdatesExpiryDate() {
        return Entitlement.UPDATES_EXPIRY_DATE.id().equals(id);
    }

    public boolean isUpdatesExpiryPolicy() {
        return Entitlement.UPDATES_EXPIRY_POLICY.id().equals(id);
    }

    public boolean isLicensedVersion() {
        return Entitlement.LICENSED_VERSION.id().equals(id);
    }

    public Date getDateEntitlementValue() {
        return (date != null) ? date.getExpiryDate() : null;
    }

    public boolean isModuleEntitlement() {
        return Entitlement.MODULE_PRINT.id().equals(id);
    }

    public boolean isSiteServerEntitlement() {
        return Entitlement.SITE_SERVERS_LICENSED.id().equals(id);
    }

    public EntitlementType getType() {
        return type;
    }

    public boolean getIsLicensed() {
        return isLicensed;
    }

    /**
     * Clears only the flag. Payload values stay as they were, unlike in initUnlicensedEntitlement.
     */
    public void revokeLicense() {
        isLicensed = false;
    }

    public boolean getIsOverAllowance() {
        return isOverAllowance;
    }

    public boolean getIsUnlimited() {
        return isUnlimited;
    }

    public boolean isFaxConnectorEntitlement() {
        return Entitlement.EXTRA_FAX_CONNECTOR.id().equals(id);
    }

    public boolean isGrowsEntitlement() {
        return Entitlement.EXTRA_GROWS_TREES_PLANTED.id().equals(id);
    }

    public boolean isCloudDocProcEntitlement() {
        return Entitlement.EXTRA_CLOUD_DOC_PROC.id().equals(id);
    }

    public boolean isOrganizationType() {
        return Entitlement.ORGANIZATION_TYPE.id().equals(id);
    }

    @Contract(value = "_, _, _ -> new", pure = true)
    @NotNull
    public static AvailableEntitlement NewUnknownEntitlement(String id, boolean isLicensed, boolean isOverAllowance) {
        return new AvailableEntitlement(id, isLicensed, isOverAllowance);
    }

    @Contract("_, _, _, _, _, _, _ ,_ -> new")
    @NotNull
    public static AvailableEntitlement newUsageEntitlement(String id, boolean isLicensed, boolean isOverAllowance, boolean isUnlimited, int available, int limit, int currentUsage, int totalUsage) {
        return new AvailableEntitlement(id, isLicensed, isOverAllowance, isUnlimited, available, limit, currentUsage, totalUsage);
    }

    @Contract("_, _, _, _, _ -> new")
    @NotNull
    public static AvailableEntitlement newLimitEntitlement(String id, boolean isLicensed, boolean isOverAllowance, int limit, int requestValue) {
        return new AvailableEntitlement(id, isLicensed, isOverAllowance, limit, requestValue);
    }

    public static AvailableEntitlement newOtherEntitlement(String id, boolean isLicensed, boolean isOverAllowance, String value, String requestValue) {
        return new AvailableEntitlement(id, isLicensed, isOverAllowance, value, requestValue);
    }

    public static AvailableEntitlement newDateEntitlement(String id, boolean isLicensed, boolean isOverAllowance, Date expiryDate, Date requestValue) {
        return new AvailableEntitlement(id, isLicensed, isOverAllowance, expiryDate, requestValue);
    }

    public boolean hasUsageRestriction() {
        return hasUsageRestriction;
    }

    /**
     * Uses the first present payload in the order usage, limit, other, date. A usage or limit
     * payload yields its limit as decimal text, other yields its value, which may be null, and a
     * date yields the UTC timestamp. Anything else, including a date payload with no expiry,
     * yields an empty string.
     */
    public String getStringValue() {
        if (this.getUsage() != null) {
            return this.getUsage().getLimit().toString();
        }

        if (this.getLimit() != null) {
            return Integer.toString(this.getLimit().getLimit());
        }

        if (this.getOther() != null) {
            return this.getOther().getValue();
        }

        if (this.getDate() != null && this.getDate().getExpiryDate() != null) {
            return this.getDate().getFormattedUTCExpiryDate();
        }

        return "";
    }

    @Nullable
    public Usage getUsage() {
        return usage;
    }

    @Nullable
    public Limit getLimit() { return limit; }

    @Nullable
    public DateEntitlement getDate() {
        return date;
    }

    @Nullable
    public Other getOther() {
        return other;
    }

    /**
     * Copies every field and builds new nested payload objects, so resetting limit, available,
     * value or expiry on the copy leaves the source untouched. The Date instances inside a date
     * payload are the same objects in both.
     */
    public AvailableEntitlement(AvailableEntitlement o) {
        id = o.id;
        type = o.type;
        isLicensed = o.isLicensed;
        isUnlimited = o.isUnlimited;
        isOverAllowance = o.isOverAllowance;
        hasUsageRestriction = o.hasUsageRestriction;

        if (o.usage != null) {
            usage = new Usage(o.usage.total, o.usage.current, o.usage.available, o.usage.limit);
        }

        if (o.limit != null) {
            limit = new Limit(o.limit.currentValue, o.limit.limit);
        }

        if (o.other != null) {
            other = new Other(o.other.value, o.other.requestValue);
        }

        if (o.date != null) {
            date = new DateEntitlement(o.date.expiryDate, o.date.requestValue);
        }
    }

    /**
     * Only available and limit can change, and initUnlicensedEntitlement overwrites them. Total
     * and current are fixed at construction.
     */
    private static class Usage {
        private final int total;
        private final int current;
        private int available;
        private int limit;

        public int getTotal() {
            return total;
        }

        public int getCurrent() {
            return current;
        }

        public Integer getAvailable() {
            return available;
        }

        /**
         * Boxed so getStringValue can call toString on the result directly.
         */
        public Integer getLimit() {
            return limit;
        }

        public Usage(int total, int current, int available, int limit) {
            this.total = total;
            this.current = current;
            this.available = available;
            this.limit = limit;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Usage)) {
                return false;
            }
            Usage that = (Usage) o;
            return Objects.equals(total, that.total)
                    && Objects.equals(current, that.current)
                    && Objects.equals(available, that.available)
                    && Objects.equals(limit, that.limit);
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields that equals compares, so equal usages hash alike.
            return Objects.hash(total, limit, current, available);
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }

    /**
     * currentValue holds the request value given to newLimitEntitlement. Only limit is overwritten
     * when unlicensing.
     */
    private static class Limit {
        private final int currentValue;
        private int limit;

        public int getCurrentValue() {
            return currentValue;
        }
        public int getLimit() {
            return limit;
        }

        public Limit(int currentValue, int limit) {
            this.currentValue = currentValue;
            this.limit = limit;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Limit)) {
                return false;
            }
            Limit that = (Limit) o;
            return Objects.equals(currentValue, that.currentValue) && Objects.equals(limit, that.limit);
        }

        @Override
        public int hashCode() {
            return Objects.hash(limit, currentValue);
        }
    }

    private static class Other {
        private String value;
        private final String requestValue;

        public String getValue() {
            return value;
        }

        public String getRequestValue() {
            return requestValue;
        }

        public Other(String value, String requestValue) {
            this.value = value;
            this.requestValue = requestValue;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Other)) {
                return false;
            }
            Other that = (Other) o;
            return Objects.equals(value, that.value) && Objects.equals(requestValue, that.requestValue);
        }

        @Override
        public int hashCode() {
            return Objects.hash(value, requestValue);
        }
    }

    /**
     * When Jackson serializes these fields, it writes both dates as strings with a numeric offset,
     * for example +0000. getFormattedUTCExpiryDate instead uses an ISO offset, which prints Z for
     * UTC.
     */
    private static class DateEntitlement {
        @Nullable
        @JsonProperty("expiryDate")
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        private Date expiryDate;
        @JsonProperty("requestValue")
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        private final Date requestValue;

        @Nullable
        public Date getExpiryDate() {
            return expiryDate;
        }

        public Date getRequestValue() {
            return requestValue;
        }

        public DateEntitlement(@Nullable Date expiryDate, Date requestValue) {
            this.expiryDate = expiryDate;
            this.requestValue = requestValue;
        }

        @NotNull
        public String getFormattedUTCExpiryDate() {
            // A new formatter is built on each call, since SimpleDateFormat instances are not safe
            // to share across threads.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            if (this.expiryDate == null) {
                return "";
            }

            // Truncate millis when returning the date
            int millisInSecond = 1000;
            // Integer division drops the milliseconds: 1700000000123 becomes 1700000000000, so the
            // formatted text always shows .000.
            Date dateWithoutMilliseconds = new Date(expiryDate.getTime() / millisInSecond * millisInSecond);

            // Without this the formatter would use the JVM default zone, and the offset would not
            // print as Z.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            return sdf.format(dateWithoutMilliseconds);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof DateEntitlement)) {
                return false;
            }
            DateEntitlement that = (DateEntitlement) o;
            return Objects.equals(expiryDate, that.expiryDate) && Objects.equals(requestValue, that.requestValue);
        }

        @Override
        public int hashCode() {
            return Objects.hash(requestValue, expiryDate);
        }
    }

    /**
     * Compares id, the licensed and over-allowance flags, and the four payloads. Type, isUnlimited
     * and hasUsageRestriction are left out of equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AvailableEntitlement)) {
            return false;
        }
        AvailableEntitlement that = (AvailableEntitlement) o;
        return Objects.equals(id, that.id) && Objects.equals(isLicensed, that.isLicensed)
                && Objects.equals(isOverAllowance, that.isOverAllowance) && Objects.equals(usage, that.usage)
                && Objects.equals(limit, that.limit) && Objects.equals(date, that.date)
                && Objects.equals(other, that.other);
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields that equals compares, so equal entitlements still produce
        // equal hashes.
        return Objects.hash(id, usage, limit, date, other);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
