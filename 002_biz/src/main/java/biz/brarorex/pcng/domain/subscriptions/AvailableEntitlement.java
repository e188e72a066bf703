/*
 * One licence entitlement, identified by an id that matches an Entitlement constant, with
 * licensing flags and at most one value shape. The four shapes are usage counts, a numeric limit,
 * an expiry date or a free-form string. Each typed factory fills exactly one shape and sets the
 * matching type. NewUnknownEntitlement fills none and leaves the type null. The copy constructor
 * gives each copy its own shape object, which lets initUnlicensedEntitlement reset a copy without
 * touching the source. The accessors answer 0 or null when their shape is absent. The id-based
 * predicates compare the id against fixed Entitlement ids.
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

    private String id;
    /**
     * Null for entitlements made by NewUnknownEntitlement; the typed constructors set it together
     * with their shape.
     */
    private EntitlementType type;
    private boolean isLicensed;
    private boolean isOverAllowance;
    private boolean isUnlimited;
    private boolean hasUsageRestriction;
    /**
     * The constructors fill at most one of these four shapes; the rest stay null.
     */
    @Nullable private Usage usage;
    @Nullable private Limit limit;
    @Nullable private DateEntitlement date;
    @Nullable private Other other;

    public EntitlementType getType() {
        return type;
    }

    public boolean getIsLicensed() {
        return isLicensed;
    }

    /**
     * Clears only isLicensed; the value shape and the other flags are kept.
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

    public boolean hasUsageRestriction() {
        return hasUsageRestriction;
    }

    /**
     * Checks usage first, then limit, then other, then a date that has an expiry. For example, a
     * usage limit of 50 gives "50", and a date entitlement with a null expiry falls through to "".
     */
    public String getStringValue() {
        if (getUsage() != null) return getUsage().getLimit().toString();
        if (getLimit() != null) return Integer.toString(getLimit().getLimit());
        if (getOther() != null) return getOther().value;
        if (getDate() != null && getDate().expiryDate != null) return getDate().getFormattedUTCExpiryDate();
        return "";
    }

    @Nullable
    public Usage getUsage() {
        return usage;
    }

    @Nullable
    public Limit getLimit() {
        return limit;
    }

    @Nullable
    public DateEntitlement getDate() {
        return date;
    }

    @Nullable
    public Other getOther() {
        return other;
    }

    /**
     * Builds fresh Usage, Limit, Other and DateEntitlement objects so the copy can be mutated
     * independently. The Date instances inside a date shape are still the same references as in
     * the source.
     */
    public AvailableEntitlement(AvailableEntitlement o) {
        id = o.id;
        type = o.type;
        isLicensed = o.isLicensed;
        isUnlimited = o.isUnlimited;
        isOverAllowance = o.isOverAllowance;
        hasUsageRestriction = o.hasUsageRestriction;

        if (o.usage != null)
            usage = new Usage(o.usage.total, o.usage.current, o.usage.available, o.usage.limit);
        if (o.limit != null)
            limit = new Limit(o.limit.currentValue, o.limit.limit);
        if (o.other != null)
            other = new Other(o.other.value, o.other.requestValue);
        if (o.date != null)
            date = new DateEntitlement(o.date.expiryDate, o.date.requestValue);
    }

    @NotNull
    public static AvailableEntitlement initUnlicensedEntitlement(AvailableEntitlement o) {
        AvailableEntitlement entitlement = new AvailableEntitlement(o);
        entitlement.isLicensed = false;
        entitlement.isUnlimited = false;
        entitlement.hasUsageRestriction = false;

        if (entitlement.usage != null){
            entitlement.usage.available = -entitlement.usage.total;
            entitlement.usage.limit = 0;
        }
        else if (entitlement.limit != null){
            entitlement.limit.limit = 0;
        }
        else if (entitlement.other != null){
            entitlement.other.value = "";
        }
        else if (entitlement.date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, -1);
            entitlement.date.expiryDate = calendar.getTime();
        }
        return entitlement;
    }

    /**
     * Produces an entitlement with no type and no shape, so getStringValue gives "" and the
     * numeric getters give 0 or null.
     */
    @Contract(value = "_, _, _ -> new", pure = true)
    @NotNull
    public static AvailableEntitlement NewUnknownEntitlement(String id,
                                                             boolean isLicensed,
                                                             boolean isOverAllowance) {
        return new AvailableEntitlement(id, isLicensed, isOverAllowance);
    }

    /**
     * The argument order differs from Usage's constructor order (total, current, available,
     * limit); the private constructor does the remapping.
     */
    @Contract("_, _, _, _, _, _, _ ,_ -> new")
    @NotNull
    public static AvailableEntitlement newUsageEntitlement(String id,
                                                           boolean isLicensed,
                                                           boolean isOverAllowance,
                                                           boolean isUnlimited,
                                                           int available,
                                                           int limit,
                                                           int currentUsage,
                                                           int totalUsage) {
        return new AvailableEntitlement(id, isLicensed, isOverAllowance,
                isUnlimited, available, limit, currentUsage, totalUsage);
    }

    /**
     * requestValue ends up as the Limit's currentValue, and limit as its limit.
     */
    @Contract("_, _, _, _, _ -> new")
    @NotNull
    public static AvailableEntitlement newLimitEntitlement(String id,
                                                           boolean isLicensed,
                                                           boolean isOverAllowance,
                                                           int limit,
                                                           int requestValue) {
        return new AvailableEntitlement(id, isLicensed, isOverAllowance, limit, requestValue);
    }

    public static AvailableEntitlement newOtherEntitlement(String id,
                                                           boolean isLicensed,
                                                           boolean isOverAllowance,
                                                           String value,
                                                           String requestValue) {
        return new AvailableEntitlement(id, isLicensed, isOverAllowance, value, requestValue);
    }

    public static AvailableEntitlement newDateEntitlement(String id,
                                                          boolean isLicensed,
                                                          boolean isOverAllowance,
                                                          Date expiryDate,
                                                          Date requestValue) {
        return new AvailableEntitlement(id, isLicensed, isOverAllowance, expiryDate, requestValue);
    }

    /**
     * Base for all typed constructors; isUnlimited and hasUsageRestriction stay false and type
     * stays null until a caller sets them.
     */
    private AvailableEntitlement(String id, boolean isLicensed, boolean isOverAllowance) {
        this.id = id;
        this.isLicensed = isLicensed;
        this.isOverAllowance = isOverAllowance;
    }

    private AvailableEntitlement(String id,
                                 boolean isLicensed,
                                 boolean isOverAllowance,
                                 boolean isUnlimited,
                                 int available,
                                 int limit, int currentUsage, int totalUsage) {
        this(id, isLicensed, isOverAllowance);
        this.isUnlimited = isUnlimited;
        this.type = EntitlementType.Usage;
        this.usage = new Usage(totalUsage, currentUsage, available, limit);
    }

    private AvailableEntitlement(String id, boolean isLicensed, boolean isOverAllowance, int limit, int requestValue) {
        this(id, isLicensed, isOverAllowance);
        this.type = EntitlementType.Limit;
        this.limit = new Limit(requestValue, limit);
    }

    private AvailableEntitlement(String id, boolean isLicensed, boolean isOverAllowance, Date expiryDate, Date requestValue) {
        this(id, isLicensed, isOverAllowance);
        this.type = EntitlementType.Date;
        this.date = new DateEntitlement(expiryDate, requestValue);
    }

    private AvailableEntitlement(String id, boolean isLicensed, boolean isOverAllowance, String value, String requestValue) {
        this(id, isLicensed, isOverAllowance);
        this.type = EntitlementType.Other;
        this.other = new Other(value, requestValue);
    }

    public String getId() {
        return id;
    }

    /**
     * Returns 0 both when no usage shape exists and when the real value is 0.
     */
    public int getAvailableUsageEntitlement() {
        return this.usage == null ? 0 : this.usage.available;
    }

    public void applyUsageRestriction() {
        this.hasUsageRestriction = true;
    }

    public void releaseUsageRestriction() {
        this.hasUsageRestriction = false;
    }

    public int getUsageEntitlementValue() {
        return this.usage == null ? 0 : this.usage.limit;
    }

    /**
     * Unlike the usage getters, this one returns null rather than 0 when there is no limit shape.
     */
    @Nullable
    public Integer getLimitEntitlementValue() {
        return this.limit == null ? null : this.limit.limit;
    }

    public int getCurrentUsage() {
        return this.usage == null ? 0 : this.usage.current;
    }

    public int getTotalUsage() {
        return this.usage == null ? 0 : this.usage.total;
    }

    public int calculateAvailableUsage() {
        // the limit restriction only applies to the current site. If other sites use some of the usage
        // entitlement, then the current site's limit would be reduced by this amount
        int usageClaimedByOtherSites = getTotalUsage() - getCurrentUsage();
        // Example: limit 100, total 60, current 25 gives 35 claimed elsewhere and 65 available.
        // The result can go negative when other sites exceed the limit, and it is 0 without a
        // usage shape.
        return getUsageEntitlementValue() - usageClaimedByOtherSites;
    }

    /**
     * This and the following is-checks call equals on the Entitlement constant's id and pass this
     * id as the argument.
     */
    public boolean isUnrestrictedExtrasEntitlement() {
        return Entitlement.UNRESTRICTED_EXTRAS.id().equals(id);
    }

    public boolean isPresent(@NotNull Entitlement entitlement) {
        return entitlement.id().equals(id);
    }

    /**
     * Also needs a usage shape with a positive limit; a job-ticketing id whose usage limit is 0
     * gives false.
     */
    public boolean isJobTicketingEntitlementUsage() {
        return Entitlement.fromId(id).isJobTicketingEntitlement() && this.usage != null && this.usage.limit > 0;
    }

    public boolean isPaymentGatewayEntitlementUsage() {
        return Entitlement.fromId(id).isPaymentGatewayEntitlement() && this.usage != null && this.usage.limit > 0;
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
     * Null when there is no other shape, including for usage, limit and date entitlements.
     */
    public String getOtherEntitlementValue() {
        return other != null ? this.other.value : null;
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

    /**
     * Null both when there is no date shape and when the shape's expiry is null.
     */
    public Date getDateEntitlementValue() {
        return date != null ? this.date.expiryDate : null;
    }

    public boolean isModuleEntitlement() {
        return Entitlement.MODULE_PRINT.id().equals(id);
    }

    public boolean isSiteServerEntitlement() {
        return Entitlement.SITE_SERVERS_LICENSED.id().equals(id);
    }

    public boolean isFaxConnectorEntitlement() {
        return Entitlement.EXTRA_FAX_CONNECTOR.id().equals(id);
    }

    public boolean isGrowsEntitlement() {
        return Entitlement.EXTRA_GROWS_TREES_PLANTED.id().equals(id);
    }

    public boolean isOrganizationType() {
        return Entitlement.ORGANIZATION_TYPE.id().equals(id);
    }

    /**
     * Compares id, isLicensed, isOverAllowance and the four shapes; type, isUnlimited and
     * hasUsageRestriction are left out. hashCode uses a subset of these fields, so equal objects
     * hash equally.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AvailableEntitlement)) return false;
        AvailableEntitlement that = (AvailableEntitlement) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(isLicensed, that.isLicensed) &&
                Objects.equals(isOverAllowance, that.isOverAllowance) &&
                Objects.equals(usage, that.usage) &&
                Objects.equals(limit, that.limit) &&
                Objects.equals(date, that.date) &&
                Objects.equals(other, that.other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, usage, limit, date, other);
    }

    /**
     * Non-static inner class, so each instance is bound to its enclosing entitlement; the outer
     * class writes its fields directly when resetting.
     */
    private class Usage {
        private int total;
        private int current;
        private int available;
        private int limit;

        public int getTotal() {
            return total;
        }

        public int getCurrent() {
            return current;
        }

        /**
         * Boxes the int, which getStringValue relies on to call toString.
         */
        public Integer getAvailable() {
            return available;
        }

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
            if (this == o) return true;
            if (!(o instanceof Usage)) return false;
            Usage that = (Usage) o;
            return Objects.equals(total, that.total) &&
                    Objects.equals(current, that.current) &&
                    Objects.equals(available, that.available) &&
                    Objects.equals(limit, that.limit);
        }

        @Override
        public int hashCode() {
            return Objects.hash(total, limit, current, available);
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }

    /**
     * currentValue holds the requestValue passed to newLimitEntitlement.
     */
    private class Limit {

        private int currentValue;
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
            if (this == o) return true;
            if (!(o instanceof Limit)) return false;
            Limit that = (Limit) o;
            return Objects.equals(currentValue, that.currentValue) &&
                    Objects.equals(limit, that.limit);
        }

        @Override
        public int hashCode() {
            return Objects.hash(limit, currentValue);
        }
    }

    /**
     * value is what getStringValue and getOtherEntitlementValue return; requestValue only takes
     * part in equality and hashing.
     */
    private class Other {

        private String value;
        private String requestValue;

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
            if (this == o) return true;
            if (!(o instanceof Other)) return false;
            Other that = (Other) o;
            return Objects.equals(value, that.value) &&
                    Objects.equals(requestValue, that.requestValue);
        }

        @Override
        public int hashCode() {
            return Objects.hash(value, requestValue);
        }
    }

    /**
     * When written by Jackson, both dates serialize as strings using a numeric offset pattern;
     * getFormattedUTCExpiryDate instead produces an ISO string in UTC.
     */
    private class DateEntitlement {
        @Nullable
        @JsonProperty("expiryDate")
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        private Date expiryDate;

        @JsonProperty("requestValue")
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        private Date requestValue;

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
        public String getFormattedUTCExpiryDate(){
            // A new formatter is created on every call.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

            if (expiryDate == null)
                return "";

            // remove the millis & maintain UTC
            Date dateWithoutMilliseconds = new Date(((expiryDate.getTime() / 1000L) * 1000L));
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.format(dateWithoutMilliseconds);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DateEntitlement)) return false;
            DateEntitlement that = (DateEntitlement) o;
            return Objects.equals(expiryDate, that.expiryDate) &&
                    Objects.equals(requestValue, that.requestValue);
        }

        @Override
        public int hashCode() {
            return Objects.hash(requestValue, expiryDate);
        }
    }

    /**
     * Usage has its own toString, but Limit, Other and DateEntitlement do not, so they appear in
     * Object's default form.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
