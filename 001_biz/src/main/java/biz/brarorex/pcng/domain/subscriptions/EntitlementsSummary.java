/*
 * Holds one installation's subscription and entitlement state and derives its status, edition,
 * expiry dates, day counts and device usage. The constructor keeps the caller's lists as given and
 * replaces only nulls with immutable empty lists. As a result, expireAllCurrentSubscriptions, the
 * usage-restriction methods and the test adders change those same lists. Most getters hand out
 * immutable copies. Each date getter picks one subscription with a comparator and treats a date at
 * least 100 years ahead as no expiry. The day-count getters build on the date getters and return
 * Integer.MAX_VALUE when no date applies.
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
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

@SuppressWarnings("java:S1874")
public class EntitlementsSummary {

    /**
     * Holds subscriptions of every status; getCurrentSubscriptionsList narrows them to Active
     * ones, while the status, identity and expiry-date getters read all of them.
     */
    private final List<Subscription> currentSubscriptions;
    /**
     * Grows when expireAllCurrentSubscriptions runs, so in that case it must be a mutable list.
     */
    private final List<Subscription> expiredSubscriptionList;
    private final List<AvailableEntitlement> availableEntitlementsList;
    private final List<Subscription> preActivatedSubscriptions;
    /**
     * May be null; getLicenseDeviceBrandInfo checks for that before reading it.
     */
    private final SubscriptionResponseLicenseInfo licenseInfo;

    public EntitlementsSummary(
            final List<Subscription> currentSubscriptions,
            final List<Subscription> expiredSubscriptionList,
            final List<Subscription> preActivatedSubscriptions,
            final List<AvailableEntitlement> availableEntitlementList,
            final SubscriptionResponseLicenseInfo licenseInfo) {

        // Only null is replaced here; a non-null list is kept rather than copied, and it must be
        // mutable for the test adders and expireAllCurrentSubscriptions.
        this.currentSubscriptions = Objects.nonNull(currentSubscriptions) ? currentSubscriptions : Collections.emptyList();
        this.expiredSubscriptionList = Objects.nonNull(expiredSubscriptionList) ? expiredSubscriptionList : Collections.emptyList();
        this.preActivatedSubscriptions = Objects.nonNull(preActivatedSubscriptions) ? preActivatedSubscriptions : Collections.emptyList();
        this.availableEntitlementsList = Objects.nonNull(availableEntitlementList) ? availableEntitlementList : Collections.emptyList();
        this.licenseInfo = licenseInfo;
    }

    /**
     * All four lists are immutable and the license info is null, so isEmpty is true and the
     * customer, organization and pseudo-subscription getters throw.
     */
    public static EntitlementsSummary createEmpty() {
        return new EntitlementsSummary(
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                null);
    }


    /**
     * Returns only Active subscriptions as an immutable list; List.copyOf also rejects null
     * elements.
     */
    public List<Subscription> getCurrentSubscriptionsList() {
        return List.copyOf(Optional.ofNullable(this.currentSubscriptions)
                .map(currentSubscriptions -> currentSubscriptions.stream()
                        .filter(subscription -> subscription.getStatus() == SubscriptionStatusEnum.Active)
                        .collect(Collectors.toList()))
                .map(List::copyOf)
                .orElseGet(Collections::emptyList));
    }

    /**
     * Unlike the public variant, keeps subscriptions of every status.
     */
    private List<Subscription> getCurrentSubscriptions() {
        return List.copyOf(currentSubscriptions);
    }

    public List<Subscription> getExpiredSubscriptionsList() {
        return Objects.nonNull(expiredSubscriptionList)
                ? List.copyOf(expiredSubscriptionList)
                : Collections.emptyList();
    }

    /**
     * Returns a new mutable list: all current subscriptions of any status, then the expired ones,
     * then the pre-activated ones. A subscription moved by expireAllCurrentSubscriptions also
     * stays in the current list, so it appears twice.
     */
    public List<Subscription> getAllSubscriptions() {
        var list = new ArrayList<>(getCurrentSubscriptions());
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
     * Reads from whichever current subscription findAny yields, whatever its status; throws
     * IllegalArgumentException when there is none.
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

    public SubscriptionStatusEnum getCurrentStatus() {

        // With no current subscriptions the status is Unknown.
        if (currentSubscriptions.isEmpty()) {
            return SubscriptionStatusEnum.Unknown;
        }

        // A perpetual licence, if present, decides the status; otherwise the first listed
        // subscription does, whatever its type.
        return currentSubscriptions.stream()
                .filter(sub -> sub.getType() == SubscriptionTypeEnum.MFPerpetualLicence)
                .findFirst()
                .orElse(currentSubscriptions.getFirst())
                .getStatus();
    }

    private Subscription getAnyCurrentSubscription() {
        return currentSubscriptions.stream()
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException("At least one subscription is expected!"));
    }

    public boolean isEmpty() {
        return currentSubscriptions.isEmpty();
    }

    /**
     * Takes the first edition entitlement's value, falling back to the MF constant's name, and
     * maps it through fromStringValues.
     */
    public ApplicationEdition getEdition() {
        String edition = availableEntitlementsList.stream()
                .filter(AvailableEntitlement::isEdition)
                .map(AvailableEntitlement::getOtherEntitlementValue)
                .findFirst()
                .orElse(ApplicationEdition.MF.name());

        return ApplicationEdition.fromStringValues(edition);
    }

    /**
     * Picks the latest-expiring non-maintenance subscription of any status; nullsFirst makes any
     * dated subscription beat undated ones. Only the winner is range-checked, so if its date is
     * 100 or more years away the result is null, even when other subscriptions have nearer dates.
     */
    public Date getExpiryDate() {
        final Comparator<Subscription> dateComparator =
                Comparator.comparing(
                        Subscription::getExpiryDate,
                        Comparator.nullsFirst(Comparator.naturalOrder())
                );

        final Subscription sub =
                currentSubscriptions != null ? currentSubscriptions.stream()
                        .filter(s -> s.getType() != SubscriptionTypeEnum.MFMaintenanceAndSupport)
                        .max(dateComparator)
                        .orElse(null) : null;

        if (sub != null && sub.getExpiryDate() != null && !isAtLeast100YearsAway(sub.getExpiryDate())) {
            return sub.getExpiryDate();
        }
        return null;
    }

    /**
     * reversed() also flips nullsFirst, so the latest expiry comes first and undated subscriptions
     * come last; the first non-null order ID wins, or "" if there is none.
     */
    public String getCurrentOrderID() {
        return currentSubscriptions.stream()
                .sorted(Comparator.comparing(
                        Subscription::getExpiryDate,
                        Comparator.nullsFirst(Comparator.naturalOrder())).reversed()
                )
                .map(Subscription::getOrderId)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse("");
    }

    @Nullable
    public Date getNextExpiryDate() {
        final Comparator<Subscription> dateComparator =
                Comparator.comparing(
                        Subscription::getExpiryDate,
                        Comparator.nullsLast(Comparator.naturalOrder())
                );

        final Subscription sub =
                getCurrentSubscriptionsList().stream()
                        .filter(s -> s.getType() != SubscriptionTypeEnum.MFMaintenanceAndSupport && !s.isPromotion())
                        .min(dateComparator)
                        .orElse(null);

        if (sub != null && sub.getExpiryDate() != null && !isAtLeast100YearsAway(sub.getExpiryDate())) {
            return sub.getExpiryDate();
        }
        return null;
    }

    @Nullable
    public Date getLastExpiryDate() {
        final Comparator<Subscription> dateComparator =
                Comparator.comparing(
                        Subscription::getExpiryDate,
                        Comparator.nullsFirst(Comparator.naturalOrder())
                );

        final Subscription sub =
                getExpiredSubscriptionsList().stream()
                        .filter(s -> s.getType() != SubscriptionTypeEnum.MFMaintenanceAndSupport && !s.isPromotion()
                                && s.getStatus() == SubscriptionStatusEnum.Expired)
                        .max(dateComparator)
                        .orElse(null);

        if (sub != null && sub.getExpiryDate() != null && !isAtLeast100YearsAway(sub.getExpiryDate())) {
            return sub.getExpiryDate();
        }
        return null;
    }

    @Nullable
    public Date getNextPromotionExpiryDate() {
        final Comparator<Subscription> dateComparator =
                Comparator.comparing(
                        Subscription::getExpiryDate,
                        Comparator.nullsLast(Comparator.naturalOrder())
                );

        final Subscription sub =
                getCurrentSubscriptionsList().stream()
                        .filter(Subscription::isPromotion)
                        .min(dateComparator)
                        .orElse(null);

        if (sub != null && sub.getExpiryDate() != null && !isAtLeast100YearsAway(sub.getExpiryDate())) {
            return sub.getExpiryDate();
        }
        return null;
    }

    /**
     * Integer.MAX_VALUE means there is no promotion date; otherwise returns the day difference,
     * clamped to at least 0.
     */
    public int getNextDaysRemainingForPromotion() {
        final Date nextExpiryDate = getNextPromotionExpiryDate();

        if (nextExpiryDate == null) {
            return Integer.MAX_VALUE;
        }

        return Math.max(DateTimeUtils.daysBetween(nextExpiryDate, new Date()), 0);
    }

    /**
     * Integer.MAX_VALUE when getNextExpiryDate is null; otherwise the day difference, clamped to
     * at least 0.
     */
    public int getNextDaysRemaining() {
        final Date nextExpiryDate = getNextExpiryDate();

        if (nextExpiryDate == null) {
            return Integer.MAX_VALUE;
        }

        return Math.max(DateTimeUtils.daysBetween(nextExpiryDate, new Date()), 0);
    }

    /**
     * The arguments are swapped relative to the remaining-days methods, so this counts days since
     * the last expiry; with no date it returns Integer.MAX_VALUE.
     */
    public int getLastExpiredDaysSince() {
        final Date lastExpiryDate = getLastExpiryDate();

        if (lastExpiryDate == null) {
            return Integer.MAX_VALUE;
        }

        return Math.max(DateTimeUtils.daysBetween(new Date(), lastExpiryDate), 0);
    }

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
     * Needs at least one pseudo subscription and throws UnsupportedOperationException otherwise.
     * The data then comes from any current subscription, which need not be the pseudo one when
     * several exist.
     */
    private Subscription getAnyPseudoSubscription() {
        if (containsPseudoSubscription()) {
            return getAnyCurrentSubscription();
        }

        throw new UnsupportedOperationException("Operation only applies to pseudo subscriptions");
    }

    /**
     * Counts whole years between today and the date. A date exactly 100 years ahead gives 100 and
     * counts; one day earlier gives 99 and does not. Past dates give negative years.
     */
    private boolean isAtLeast100YearsAway(Date date) {
        return Period.between(
                LocalDate.now(),
                DateTimeUtils.asLocalDate(date)).getYears() >= 100;
    }

    /**
     * The test adders write into the stored lists, so the instance must have been built with
     * mutable lists; the empty lists from createEmpty or from null arguments throw
     * UnsupportedOperationException.
     */
    @TestOnly
    void addCurrentSubscriptions(Subscription... subscription) {
        this.currentSubscriptions.addAll(Arrays.asList(subscription));
    }

    @TestOnly
    void addAvailableEntitlement(AvailableEntitlement entitlement) {
        this.availableEntitlementsList.add(entitlement);
    }

    @TestOnly
    void addExpiredSubscriptions(Subscription... subscription) {
        this.expiredSubscriptionList.addAll(Arrays.asList(subscription));
    }

    public SubscriptionResponseLicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    /**
     * For each requested entitlement, restricts every available entitlement whose id maps to it;
     * an entitlement listed twice is applied twice.
     */
    public void applyAvailableEntitlementUsageRestriction(List<Entitlement> entitlementList) {
        entitlementList.forEach(entitlement -> availableEntitlementsList
                .stream()
                .filter(availableEntitlement -> Entitlement.fromId(availableEntitlement.getId()) == entitlement)
                .forEach(AvailableEntitlement::applyUsageRestriction));
    }

    public void releaseAvailableEntitlementUsageRestriction(List<Entitlement> entitlementList) {
        entitlementList.forEach(entitlement -> availableEntitlementsList
                .stream()
                .filter(availableEntitlement -> Entitlement.fromId(availableEntitlement.getId()) == entitlement)
                .forEach(AvailableEntitlement::releaseUsageRestriction));
    }

    /**
     * Sums current usage over every available entitlement whose id maps to a device entitlement.
     */
    public int calculateTotalDeviceEntitlementUsage() {
        return availableEntitlementsList
                .stream()
                .filter(availableEntitlement -> Entitlement.fromId(availableEntitlement.getId()).isDeviceEntitlement())
                .mapToInt(AvailableEntitlement::getCurrentUsage)
                .sum();
    }

    /**
     * Because of the device filter, a non-device argument always yields 0.
     */
    public int calculateDeviceEntitlementUsage(Entitlement deviceEntitlement) {
        return availableEntitlementsList
                .stream()
                .filter(availableEntitlement -> Entitlement.fromId(availableEntitlement.getId()).isDeviceEntitlement())
                .filter(availableEntitlement -> Entitlement.fromId(availableEntitlement.getId()) == deviceEntitlement)
                .mapToInt(AvailableEntitlement::getCurrentUsage)
                .sum();
    }

    /**
     * Returns null, not an empty map, when the license info or its brand values are missing.
     * Otherwise flattens every wrapper into a map from device ID to license count, parsing each
     * count with 0 as the fallback; a repeated device ID keeps the last value written.
     */
    public Map<String, Integer> getLicenseDeviceBrandInfo() {
        if (getLicenseInfo() != null && getLicenseInfo().hasDeviceBrandValues()) {
            var result = new HashMap<String, Integer>();
            var licenseUsage = getLicenseInfo().getDeviceBrandValues();
            for (Map.Entry<String, SubscriptionResponseLicenseInfo.DeviceBrandInfoWrapper> entry : licenseUsage.entrySet()) {
                for (var deviceBrandInfo : entry.getValue().deviceBrandInfo) {
                    result.put(deviceBrandInfo.deviceID, StringDataUtils.stringToInt(deviceBrandInfo.licenseCount, 0));
                }
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Checks every current subscription, whatever its status.
     */
    public boolean hasExpiredCurrentSubscription() {
        return currentSubscriptions.stream().anyMatch(biz.brarorex.pcng.domain.subscriptions.Subscription::isExpired);
    }

    /**
     * Marks each current subscription not yet in the expired list (checked with equals) as
     * Expired, and appends it there. Its expiry is backdated to one day ago only if it was not
     * already expired, and it also stays in the current list. Afterwards, every available
     * entitlement has its license revoked.
     */
    public void expireAllCurrentSubscriptions() {
        currentSubscriptions.forEach(subscription -> {

            if (!expiredSubscriptionList.contains(subscription)) {

                if (!subscription.isExpired()) {
                    final Date yesterday = DateTimeUtils.addDays(new Date(), -1);
                    subscription.setExpiryDate(yesterday);
                }

                subscription.setStatus(SubscriptionStatusEnum.Expired);
                expiredSubscriptionList.add(subscription);
            }
        });

        availableEntitlementsList.forEach(AvailableEntitlement::revokeLicense);
    }

    /**
     * Returns the latest activation among current and pre-activated subscriptions; throws
     * IllegalStateException when both are empty, and a null activation time fails the
     * natural-order comparison.
     */
    public Subscription getLatestActivatedSubscription() {
        return Stream.concat(getCurrentSubscriptions().stream(), getPreActivatedSubscriptionsList().stream())
                .max(Comparator.comparing(Subscription::getActivatedAt))
                .orElseThrow(() -> new IllegalStateException("Subscriptions cannot be empty"));
    }
}
