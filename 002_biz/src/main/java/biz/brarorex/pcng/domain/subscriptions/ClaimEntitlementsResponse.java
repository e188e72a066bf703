/*
 * Jackson-populated claim result: the setters receive three subscription lists and the available
 * entitlements, and toEntitlementsSummary converts them into an EntitlementsSummary. The
 * subscription lists go through SubscriptionUtils. Each available entitlement is mapped to its
 * AvailableEntitlement kind. License info is taken from the active subscriptions only.
 */
package biz.brarorex.pcng.domain.subscriptions;

import biz.brarorex.pcng.domain.util.SubscriptionUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ClaimEntitlementsResponse {

    /**
     * Lists start empty, so a payload that omits a key yields an empty list rather than null. An
     * explicit JSON null passed to a setter replaces this default.
     */
    private List<SubscriptionResponse> subscriptions = Collections.emptyList();
    private List<SubscriptionResponse> expiredSubscriptions = Collections.emptyList();
    private List<SubscriptionResponse> preActivatedSubscriptions = Collections.emptyList();
    private List<AvailableEntitlementResponse> availableEntitlements = Collections.emptyList();

    public ClaimEntitlementsResponse() { }

    public void setSubscriptions(List<SubscriptionResponse> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public void setExpiredSubscriptions(List<SubscriptionResponse> expiredSubscriptions) {
        this.expiredSubscriptions = expiredSubscriptions;
    }

    public void setPreActivatedSubscriptions(List<SubscriptionResponse> preActivatedSubscriptions) { this.preActivatedSubscriptions = preActivatedSubscriptions; }

    public void setAvailableEntitlements(List<AvailableEntitlementResponse> availableEntitlements) {
        this.availableEntitlements = availableEntitlements;
    }

    /**
     * Arguments are, in order: active, expired and pre-activated subscription views, then the
     * mapped entitlements, then the license info.
     */
    public EntitlementsSummary toEntitlementsSummary() {
        return new EntitlementsSummary(SubscriptionUtils.toSubscriptionListView(subscriptions), SubscriptionUtils.toSubscriptionListView(expiredSubscriptions), SubscriptionUtils.toSubscriptionListView(preActivatedSubscriptions), toAvailableEntitlementsList(), toSubscriptionsLicenseInfo());
    }

    /**
     * Returns the first non-null mfLicenseInfo in list order. The result is null when
     * subscriptions is empty or no entry has one. Expired and pre-activated subscriptions are
     * never consulted.
     */
    private SubscriptionResponseLicenseInfo toSubscriptionsLicenseInfo(){
        return subscriptions.stream()
                .map(SubscriptionResponse::getMfLicenseInfo)
                .filter(Objects::nonNull)
                .collect(Collectors.toList())
                .stream().findFirst().orElse(null);
    }

    /**
     * Picks the kind from the first nested object that is present, in the order usage, limit,
     * date, other. An entry carrying both "usage" and "limit" therefore becomes a usage
     * entitlement, and its limit object is ignored. Output order matches input order.
     */
    private List<AvailableEntitlement> toAvailableEntitlementsList() {
        return availableEntitlements.stream().map(r -> {
            if (r.getUsage() != null) {
                // The usage factory takes available, limit, current and total in that order, which
                // differs from the field order in UsageEntitlement. This is the only branch that
                // forwards isUnlimited.
                return AvailableEntitlement
                        .newUsageEntitlement(
                                r.getId(), r.getLicensed(), r.getOverAllowance(),
                                r.isUnlimited(), r.getUsage().getAvailable(), r.getUsage().getLimit(), r.getUsage().getCurrent(), r.getUsage().getTotal()
                        );
            } else if (r.getLimit() != null) {
                return AvailableEntitlement.newLimitEntitlement(
                        r.getId(), r.getLicensed(), r.getOverAllowance(),
                        r.getLimit().getLimit(), r.getLimit().getCurrentValue()
                );
            } else if (r.getDate() != null) {
                return AvailableEntitlement.newDateEntitlement(
                        r.getId(), r.getLicensed(), r.getOverAllowance(),
                        r.getDate().getExpiryDate(), r.getDate().getRequestValue()
                );
            } else if (r.getOther() != null) {
                return AvailableEntitlement.newOtherEntitlement(
                        r.getId(), r.getLicensed(), r.getOverAllowance(),
                        r.getOther().getValue(), r.getOther().getRequestValue()
                );
            } else {
                // When none of the four objects is present, only the id and the licensed and
                // over-allowance flags are kept.
                return AvailableEntitlement.NewUnknownEntitlement(
                        r.getId(), r.getLicensed(), r.getOverAllowance());
            }
        }).collect(Collectors.toList());
    }

}
