/*
 * Receives a claim response through Jackson, which ignores unknown JSON properties and fills the
 * four lists through the setters. toEntitlementsSummary converts the three subscription lists with
 * SubscriptionUtils. It maps each available-entitlement response to an AvailableEntitlement of the
 * matching kind and takes license info from the active subscriptions. Each list starts empty, so a
 * response that omits a field still converts without hitting a null list.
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
    private List<SubscriptionResponse> subscriptions = Collections.emptyList();
    private List<SubscriptionResponse> expiredSubscriptions = Collections.emptyList();
    private List<SubscriptionResponse> preActivatedSubscriptions = Collections.emptyList();
    private List<AvailableEntitlementResponse> availableEntitlements = Collections.emptyList();

    public void setSubscriptions(List<SubscriptionResponse> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public void setExpiredSubscriptions(List<SubscriptionResponse> expiredSubscriptions) {
        this.expiredSubscriptions = expiredSubscriptions;
    }

    public void setPreActivatedSubscriptions(List<SubscriptionResponse> preActivatedSubscriptions) {
        this.preActivatedSubscriptions = preActivatedSubscriptions;
    }

    public void setAvailableEntitlements(List<AvailableEntitlementResponse> availableEntitlements) {
        this.availableEntitlements = availableEntitlements;
    }

    /**
     * Arguments follow the EntitlementsSummary constructor's order: active, expired and
     * pre-activated subscriptions, then entitlements, then license info.
     */
    public EntitlementsSummary toEntitlementsSummary() {
        return new EntitlementsSummary(
                SubscriptionUtils.toSubscriptionListView(subscriptions),
                SubscriptionUtils.toSubscriptionListView(expiredSubscriptions),
                SubscriptionUtils.toSubscriptionListView(preActivatedSubscriptions),
                toAvailableEntitlementsList(),
                toSubscriptionsLicenseInfo());
    }

    private SubscriptionResponseLicenseInfo toSubscriptionsLicenseInfo() {
        // Returns the license info of the first active subscription that has one, or null when
        // none does. Expired and pre-activated subscriptions are never consulted.
        return subscriptions.stream()
            .map(SubscriptionResponse::getMfLicenseInfo)
            .filter(Objects::nonNull)
            .toList()
            .stream()
            .findFirst()
            .orElse(null);
    }

    private List<AvailableEntitlement> toAvailableEntitlementsList() {
        return availableEntitlements.stream()
                .map(ClaimEntitlementsResponse::mapAvailableEntitlement)
                .collect(Collectors.toList());
    }

    /**
     * Picks the kind from the first non-null part in the order usage, limit, date, other. A
     * response with several parts yields only the first kind. A response with none yields an
     * unknown entitlement whose type is null.
     */
    private static AvailableEntitlement mapAvailableEntitlement(AvailableEntitlementResponse r) {
        if (r.getUsage() != null) {
            // Arguments follow the factory's order of available, limit, current, total, which the
            // factory then rearranges for its Usage payload.
            return AvailableEntitlement.newUsageEntitlement(
                    r.getId(),
                    r.getLicensed(),
                    r.getOverAllowance(),
                    r.isUnlimited(),
                    r.getUsage().getAvailable(),
                    r.getUsage().getLimit(),
                    r.getUsage().getCurrent(),
                    r.getUsage().getTotal()
            );
        }
        if (r.getLimit() != null) {
            // The response's current value is passed as the limit entitlement's request value.
            return AvailableEntitlement.newLimitEntitlement(
                    r.getId(),
                    r.getLicensed(),
                    r.getOverAllowance(),
                    r.getLimit().getLimit(),
                    r.getLimit().getCurrentValue()
            );
        }
        if (r.getDate() != null) {
            return AvailableEntitlement.newDateEntitlement(
                    r.getId(),
                    r.getLicensed(),
                    r.getOverAllowance(),
                    r.getDate().getExpiryDate(),
                    r.getDate().getRequestValue()
            );
        }
        if (r.getOther() != null) {
            return AvailableEntitlement.newOtherEntitlement(
                    r.getId(),
                    r.getLicensed(),
                    r.getOverAllowance(),
                    r.getOther().getValue(),
                    r.getOther().getRequestValue()
            );
        }
        return AvailableEntitlement.NewUnknownEntitlement(
                r.getId(),
                r.getLicensed(),
                r.getOverAllowance());
    }
}
