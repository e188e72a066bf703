/*
 * Holds one snapshot of a customer's subscriptions, split into current, expired and pre-activated
 * lists, together with the available entitlements and optional license info. From these it derives
 * status, edition, expiry dates, day counts, order id and device usage. Public getters return
 * unmodifiable copies of the lists. The package-private add methods, the usage-restriction methods
 * and expireAllCurrentSubscriptions change the stored lists or their elements in place. The date
 * queries share one pattern: drop maintenance-and-support subscriptions, pick the extreme expiry
 * date, then treat a date 100 or more years ahead as no date.
 */
package biz.brarorex.pcng.domain.subscriptions;

import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.StringDataUtils;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public class EntitlementsSummary {

    /**
     * Stored as given, not copied, so the caller's list is shared. It may hold subscriptions of
     * any status; only getCurrentSubscriptionsList narrows it to Active ones.
     */
    private final List<Subscription> currentSubscriptions;
    private final List<Subscription> expiredSubscriptionList;
    private final List<AvailableEntitlement> availableEntitlementsList;
    private final List<Subscription> preActivatedSubscriptions;
    private final SubscriptionResponseLicenseInfo licenseInfo;

    public EntitlementsSummary(List<Subscription> currentSubscriptions, List<Subscription> expiredSubscriptionList,
            List<Subscription> preActivatedSubscriptions, List<AvailableEntitlement> availableEntitlementsList,
            SubscriptionResponseLicenseInfo licenseInfo) {
        // Null lists become immutable empty lists so every stream below can skip null checks. The
        // add methods therefore only work when a mutable list was passed in.
        this.currentSubscriptions = currentSubscriptions != null ? currentSubscriptions : Collections.emptyList();
        this.expiredSubscriptionList =
                expiredSubscriptionList != null ? expiredSubscriptionList : Collections.emptyList();
        this.preActivatedSubscriptions =
                preActivatedSubscriptions != null ? preActivatedSubscriptions : Collections.emptyList();
        this.availableEntitlementsList =
                availableEntitlementsList != null ? availableEntitlementsList : Collections.emptyList();
        this.licenseInfo = licenseInfo;
    }

    /**
     * Yields a summary whose isEmpty is true and whose license info is null. Calls that need a
     * current subscription, such as getCustomerReferenceNumber, throw IllegalArgumentException on
     * it.
     */
    public static EntitlementsSummary createEmpty() {
        return new EntitlementsSummary(
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                null);
    }

    /**
     * Keeps only subscriptions whose status is Active and returns an unmodifiable list, so
     * getNextExpiryDate never considers other entries still held in the current list.
     */
    public List<Subscription> getCurrentSubscriptionsList() {
        return List.copyOf(
                Objects.nonNull(currentSubscriptions) ? List.copyOf(
                        currentSubscriptions.stream().filter(s -> s.getStatus() == SubscriptionStatusEnum.Active)
                                .collect(Collectors.toList())) : Collections.emptyList());

    }

    /**
     * Unfiltered counterpart of getCurrentSubscriptionsList, used where every current entry counts
     * regardless of status.
     */
    private List<Subscription> getCurrentSubscriptions() {
        return List.copyOf(currentSubscriptions);
    }

    public List<Subscription> getExpiredSubscriptionsList() {
        return Objects.nonNull(expiredSubscriptionList) ? List.copyOf(expiredSubscriptionList)
                : Collections.emptyList();
    }

    /**
     * Builds a new mutable list in the order current, expired, pre-activated. After
     * expireAllCurrentSubscriptions a subscription sits in both the current and expired lists and
     * so appears here twice.
     */
    public List<Subscription> getAllSubscriptions() {
        ArrayList<Subscription> list = new ArrayList<>(getCurrentSubscriptions());
        list.addAll(getExpiredSubscriptionsList());
        list.addAll(getPreActivatedSubscriptionsList());
        return list;
    }

    public List<Subscription> getPreActivatedSubscriptionsList() {
        return List.copyOf(preActivatedSubscriptions);
    }

    public boolean hasPreActivatedSubscriptions() {
        return !getPreActivatedSubscriptionsList().isEmpty();
    }

    public List<AvailableEntitlement> getAvailableEntitlementList() {
        return List.copyOf(availableEntitlementsList);
    }

    /**
     * The value comes from whichever current subscription findAny yields, so with several current
     * subscriptions the one read is not fixed. An empty current list throws
     * IllegalArgumentException.
     */
    public String getCustomerReferenceNumber() {
        return getAnyCurrentSubscription().getCustomerReferenceNumber();
    }

    public String getOrganizationName() {
        return getAnyCurrentSubscription().getOrganizationName();
    }

    public boolean containsPseudoSubscription() {
        return currentSubscriptions.stream().anyMatch(Subscription::isPseudoSubscription);
    }

    /**
     * Prefers the status of the first MFPerpetualLicence subscription and otherwise falls back to
     * the first current entry. The list is not filtered by status here, so any status can come
     * back; Unknown is returned only for an empty list.
     */
    public SubscriptionStatusEnum getCurrentStatus() {
        if (currentSubscriptions.isEmpty()) {
            return SubscriptionStatusEnum.Unknown;
        }
        return currentSubscriptions.stream()
                .filter(s -> s.getType() == SubscriptionTypeEnum.MFPerpetualLicence)
                .findFirst().orElse(currentSubscriptions.get(0))
                .getStatus();
    }

    private Subscription getAnyCurrentSubscription() {
        return currentSubscriptions.stream().findAny()
                .orElseThrow(() -> new IllegalArgumentException("At least one subscription is expected!"));
    }

    public boolean isEmpty() {
        return currentSubscriptions.isEmpty();
    }

    /**
     * Takes the other-entitlement value of the first entitlement flagged as an edition, defaulting
     * to the MF name when none is flagged, and maps that string through
     * ApplicationEdition.fromStringValues.
     */
    public ApplicationEdition getEdition() {
        String edition = availableEntitlementsList.stream().filter(AvailableEntitlement::isEdition)
                .map(AvailableEntitlement::getOtherEntitlementValue).findFirst().orElse(ApplicationEdition.MF.name());

        return ApplicationEdition.fromStringValues(edition);
    }

    /**
     * Returns the latest expiry date among the current subscriptions, excluding maintenance and support
     *
     * @return null if there is no such date or it is at least 100 years away
     */
    public Date getExpiryDate() {
        // nullsFirst ranks a subscription without an expiry date lowest, so max picks a real date
        // whenever one exists. If all dates are null, the chosen entry fails the null check below
        // and null is returned.
        Comparator<Subscription> dateComparator =
                Comparator.comparing(Subscription::getExpiryDate, Comparator.nullsFirst(Comparator.naturalOrder()));
        // Uses every current subscription regardless of status, unlike getNextExpiryDate, which
        // only looks at Active ones.
        Subscription sub = Objects.nonNull(currentSubscriptions) ? currentSubscriptions.stream()
                .filter(s -> s.getType() != SubscriptionTypeEnum.MFMaintenanceAndSupport).max(dateComparator)
                .orElse(null) : null;

        // A date 100 or more years ahead is reported as null, the same as having no date at all.
        if (Objects.nonNull(sub) && Objects.nonNull(sub.getExpiryDate()) && !isAtLeast100YearsAway(
                sub.getExpiryDate())) {
            return sub.getExpiryDate();
        }

        return null;
    }

    /**
     * Sorts by expiry date newest first and returns the first non-null order id. For example, if
     * the later-expiring subscription has no order id and an earlier one has order id A, the
     * result is A. Yields an empty string when no subscription has an order id.
     */
    public String getCurrentOrderID() {
        return currentSubscriptions.stream()
                .sorted(Comparator.comparing(Subscription::getExpiryDate).reversed())
                .map(Subscription::getOrderId)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse("");
    }

    /**
     * Returns the expiry date of the current and earliest expiring active subscription
     *
     * @return null if there is no such date or it is at least 100 years away
     */
    @Nullable
    public Date getNextExpiryDate() {
        // nullsLast keeps subscriptions without an expiry date from winning min, so the earliest
        // real date is chosen; only an all-null list leads to a null result.
        Comparator<Subscription> dateComparator =
                Comparator.comparing(Subscription::getExpiryDate, Comparator.nullsLast(Comparator.naturalOrder()));

        // Draws from Active current subscriptions only and excludes maintenance and support.
        Subscription sub = getCurrentSubscriptionsList().stream()
                .filter(s -> s.getType() != SubscriptionTypeEnum.MFMaintenanceAndSupport)
                .min(dateComparator)
                .orElse(null);

        if (Objects.nonNull(sub) && Objects.nonNull(sub.getExpiryDate()) && !isAtLeast100YearsAway(
                sub.getExpiryDate())) {
            return sub.getExpiryDate();
        }

        return null;
    }

    /**
     * Returns the expiry date of the most recently expired subscription
     *
     * @return null if there is no such date or it is at least 100 years away
     */
    @Nullable
    public Date getLastExpiryDate() {
        Comparator<Subscription> dateComparator =
                Comparator.comparing(Subscription::getExpiryDate, Comparator.nullsFirst(Comparator.naturalOrder()));

        // Besides dropping maintenance and support, it also requires status Expired, so entries in
        // the expired list with another status are ignored. As in getExpiryDate, nullsFirst lets
        // max prefer any real date over a missing one.
        Subscription sub = getExpiredSubscriptionsList().stream()
                .filter(s -> s.getType() != SubscriptionTypeEnum.MFMaintenanceAndSupport)
                .filter(s -> s.getStatus() == SubscriptionStatusEnum.Expired).max(dateComparator)
                .orElse(null);

        if (Objects.nonNull(sub) && Objects.nonNull(sub.getExpiryDate()) && !isAtLeast100YearsAway(
                sub.getExpiryDate())) {
            return sub.getExpiryDate();
        }

        return null;
    }

    /**
     * @return the time delta in days as int between the current date and the next expiry date
     */
    public int getNextDaysRemaining() {
        // Built on getNextExpiryDate, so it carries the same Active-only filter and the same
        // 100-year cut-off.
        Date nextExpiryDate = getNextExpiryDate();
        if (nextExpiryDate == null) {
            return Integer.MAX_VALUE; // no subscriptions / expiry dates
        }

        // Any negative day count is clamped to 0. The arguments are the expiry date, then now,
        // which is the reverse of the order in getLastExpiredDaysSince.
        return Math.max(DateTimeUtils.daysBetween(nextExpiryDate, new Date()), 0);
    }

    /**
     * @return the time delta in days as int between the current date and the last expiry date
     */
    public int getLastExpiredDaysSince() {
        Date lastExpiryDate = getLastExpiryDate();
        if (lastExpiryDate == null) {
            return Integer.MAX_VALUE; // no expired subscriptions / expiry dates
        }

        // The arguments are now, then the last expiry date, mirroring getNextDaysRemaining.
        // Negative results clamp to 0, and Integer.MAX_VALUE above means there is no usable
        // expired date.
        return Math.max(DateTimeUtils.daysBetween(new Date(), lastExpiryDate), 0);
    }

    /**
     * All three partner getters throw UnsupportedOperationException unless some current
     * subscription is a pseudo subscription.
     */
    public String getPseudoSubscriptionPartnerName() {
        return getAnyPseudoSubscription().getPartnerName();
    }

    public String getPseudoSubscriptionPartnerEmail() {
        return getAnyPseudoSubscription().getPartnerEmail();
    }

    public String getPseudoSubscriptionPartnerPhone() {
        return getAnyPseudoSubscription().getPartnerPhone();
    }

    /**
     * The pseudo check only gates the call; the subscription returned comes from
     * getAnyCurrentSubscription.
     */
    private Subscription getAnyPseudoSubscription() {
        if (containsPseudoSubscription()) {
            return getAnyCurrentSubscription();
        }
        throw new UnsupportedOperationException("Operation only applies to pseudo subscriptions");
    }

    /**
     * Period.between counts whole years, so a date 99 years and 11 months ahead gives 99 and is
     * kept, while one exactly 100 years ahead gives 100 and is dropped. Past dates give negative
     * years and are always kept.
     */
    private boolean isAtLeast100YearsAway(Date date) {
        return Period.between(LocalDate.now(), DateTimeUtils.asLocalDate(date)).getYears() >= 100;
    }

    /**
     * The package-private add methods change the stored lists directly, so they need the lists
     * passed to the constructor to be mutable. A null argument there became an immutable empty
     * list, which would make them throw UnsupportedOperationException.
     */
    void addCurrentSubscriptions(Subscription... subscription) {
        currentSubscriptions.addAll(Arrays.asList(subscription));
    }

    void addAvailableEntitlement(AvailableEntitlement entitlement) {
        availableEntitlementsList.add(entitlement);
    }

    void addExpiredSubscriptions(Subscription... subscription) {
        expiredSubscriptionList.addAll(Arrays.asList(subscription));
    }

    public SubscriptionResponseLicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    /**
     * For each requested entitlement, scans all available entitlements and restricts those whose
     * id maps through Entitlement.fromId to that same constant. A constant listed twice is applied
     * twice. The objects are changed in place, so lists returned earlier by
     * getAvailableEntitlementList, which share these elements, see the change.
     */
    public void applyAvailableEntitlementUsageRestriction(List<Entitlement> entitlementList) {
        entitlementList.forEach(
                entitlement -> availableEntitlementsList.stream().filter(
                        availableEntitlement -> Entitlement.fromId(availableEntitlement.getId()) == entitlement)
                        .forEach(AvailableEntitlement::applyUsageRestriction));
    }

    /**
     * Counterpart of applyAvailableEntitlementUsageRestriction with the same matching, calling
     * releaseUsageRestriction instead.
     */
    public void releaseAvailableEntitlementUsageRestriction(List<Entitlement> entitlementList) {
        entitlementList.forEach(
                entitlement -> availableEntitlementsList.stream().filter(
                        availableEntitlement -> Entitlement.fromId(availableEntitlement.getId()) == entitlement)
                        .forEach(AvailableEntitlement::releaseUsageRestriction));
    }

    /**
     * Sums the current usage of every available entitlement whose id maps to a device entitlement.
     */
    public int calculateTotalDeviceEntitlementUsage() {
        return availableEntitlementsList.stream().filter(
                        availableEntitlement -> Entitlement.fromId(availableEntitlement.getId()).isDeviceEntitlement())
                .mapToInt(AvailableEntitlement::getCurrentUsage).sum();
    }

    /**
     * Because the first filter keeps only device entitlements, passing a non-device entitlement
     * yields 0. For a device entitlement, every available entry mapping to it is summed; for
     * example, two entries with usages 3 and 4 give 7.
     */
    public int calculateDeviceEntitlementUsage(Entitlement deviceEntitlement) {
        return availableEntitlementsList.stream().filter(
                        availableEntitlement -> Entitlement.fromId(availableEntitlement.getId()).isDeviceEntitlement())
                .filter(availableEntitlement -> Entitlement.fromId(availableEntitlement.getId()) == deviceEntitlement)
                .mapToInt(AvailableEntitlement::getCurrentUsage).sum();
    }

    /**
     * Flattens every brand wrapper's list into one map from device id to license count. When the
     * same device id appears under several brands, the entry visited last overwrites the earlier
     * ones.
     */
    public Map<String, Integer> getLicenseDeviceBrandInfo() {
        if (Objects.nonNull(getLicenseInfo()) && getLicenseInfo().hasDeviceBrandValues()) {
            Map<String, Integer> result = new HashMap<>();
            Map<String, SubscriptionResponseLicenseInfo.DeviceBrandInfoWrapper> licenseUsage = getLicenseInfo()
                    .getDeviceBrandValues();
            for (Map.Entry<String, SubscriptionResponseLicenseInfo.DeviceBrandInfoWrapper> entry : licenseUsage
                    .entrySet()) {
                for (SubscriptionResponseLicenseInfo.DeviceBrandInfoWrapper.DeviceBrandInfo deviceBrandInfo : entry
                        .getValue().deviceBrandInfo) {
                    // The count string goes through StringDataUtils.stringToInt with 0 passed as
                    // the fallback.
                    result.put(
                            deviceBrandInfo.deviceID,
                            StringDataUtils.stringToInt(deviceBrandInfo.licenseCount, 0));
                }
            }
            return result;
        }
        // Returns null rather than an empty map when there is no license info or it has no brand
        // values, so callers must check for null.
        return null;
    }

    public boolean hasExpiredCurrentSubscription() {
        return currentSubscriptions.stream()
                .anyMatch(Subscription::isExpired);
    }

    /**
     * Moves each current subscription not yet in the expired list, checked with contains and so by
     * equals, into that list. A subscription not yet expired first gets its expiry date set to one
     * day before now, then every moved one gets status Expired. The current list itself is left
     * unchanged, and afterwards revokeLicense is called on every available entitlement.
     */
    public void expireAllCurrentSubscriptions() {
        currentSubscriptions.forEach(subscription -> {
            if (!expiredSubscriptionList.contains(subscription)) {
                if (!subscription.isExpired()) {
                    Date yesterday = DateTimeUtils.addDays(new Date(), -1);
                    subscription.setExpiryDate(yesterday);
                }
                subscription.setStatus(SubscriptionStatusEnum.Expired);
                expiredSubscriptionList.add(subscription);
            }
        });
        availableEntitlementsList.forEach(AvailableEntitlement::revokeLicense);
    }

    /**
     * Considers current subscriptions of any status plus pre-activated ones and picks the greatest
     * activation time. If both lists are empty it throws IllegalStateException.
     */
    public Subscription getLatestActivatedSubscription() {
        return Stream
                .concat(getCurrentSubscriptions().stream(), getPreActivatedSubscriptionsList().stream())
                .max(Comparator.comparing(Subscription::getActivatedAt)).orElseThrow(
                        () -> new IllegalStateException("Subscriptions cannot be empty"));
    }
}
