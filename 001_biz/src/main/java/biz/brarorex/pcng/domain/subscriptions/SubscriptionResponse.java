/*
 * Jackson fills the fields straight from the keys named in their @JsonProperty annotations; with
 * no setters, an instance only hands values out through its getters afterwards. Scalars keep their
 * wire form, so status and the entitlement types stay strings for later mapping, while the four
 * dates are parsed from UTC text. Both lists start empty, and their getters also turn an explicit
 * JSON null into an empty list, so SubscriptionUtils.toSubscriptionView can stream them without
 * null checks.
 */
package biz.brarorex.pcng.domain.subscriptions;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Jackson view of one subscription as the gateway (or an offline packet) sends it. Unknown JSON
 * keys are ignored, and the lists default to empty. SubscriptionUtils.toSubscriptionView turns it
 * into the {@link Subscription} the pages and the license use.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscriptionResponse {

    @JsonProperty("id")
    private String id;

    @JsonProperty("orderId")
    private String orderId;

    @JsonProperty("customerReferenceNumber")
    private String customerReferenceNumber;

    @JsonProperty("organizationName")
    private String organizationName;

    @JsonProperty("partnerName")
    private String partnerName;

    @JsonProperty("partnerEmail")
    private String partnerEmail;

    @JsonProperty("partnerPhone")
    private String partnerPhone;

    @JsonProperty("partnerWebsite")
    private String partnerWebsite;

    @JsonProperty("salesEmail")
    private String salesEmail;

    @JsonProperty("salesPhone")
    private String salesPhone;

    @JsonProperty("companyWebsite")
    private String companyWebsite;

    /**
     * Kept as sent; Subscription maps it with SubscriptionStatusEnum.fromString.
     */
    @JsonProperty("status")
    private String status;

    @JsonProperty("type")
    private String type;

    @JsonProperty("subtype")
    private String subtype;

    /**
     * A primitive, so a missing key reads as false.
     */
    @JsonProperty("isPseudoSubscription")
    private boolean isPseudoSubscription;

    /**
     * The pattern wants seconds followed by a literal Z and reads the time as UTC, so
     * "2024-05-01T10:15:30Z" becomes 10:15:30 UTC. Text with fractional seconds or a numeric
     * offset such as "+02:00" does not match, and the read fails. A missing key leaves null.
     */
    @JsonProperty("startDate")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
    private Date startDate;

    @JsonProperty("expiryDate")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
    private Date expiryDate;

    @JsonProperty("activatedAt")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
    private Date activatedAt;

    @JsonProperty("createdAt")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
    private Date createdAt;

    /**
     * Jackson replaces this immutable default with its own list when the key is present, and sets
     * null when the key holds JSON null; getEntitlements covers that case.
     */
    @JsonProperty("entitlements")
    private List<EntitlementResponse> entitlements = Collections.emptyList();

    @JsonProperty("properties")
    private List<PropertyResponse> properties = Collections.emptyList();

    /**
     * Null when the response carries no license information.
     */
    @Nullable
    @JsonProperty("mfLicenseInfo")
    private SubscriptionResponseLicenseInfo mfLicenseInfo;

    public String getId() {
        return id;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getCustomerReferenceNumber() {
        return customerReferenceNumber;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public String getPartnerEmail() {
        return partnerEmail;
    }

    public String getPartnerPhone() {
        return partnerPhone;
    }

    public String getPartnerWebsite() {
        return partnerWebsite;
    }

    public String getSalesEmail() {
        return salesEmail;
    }

    public String getSalesPhone() {
        return salesPhone;
    }

    public String getCompanyWebsite() {
        return companyWebsite;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public boolean isPseudoSubscription() {
        return isPseudoSubscription;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public Date getActivatedAt() {
        return activatedAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public List<EntitlementResponse> getEntitlements() {
        return entitlements != null ? entitlements : Collections.emptyList();
    }

    /**
     * Same null fallback as getEntitlements; toSubscriptionView skips null items and turns each
     * other one into a Property.
     */
    public List<PropertyResponse> getProperties() {
        return properties != null ? properties : Collections.emptyList();
    }

    @Nullable
    public SubscriptionResponseLicenseInfo getMfLicenseInfo() {
        return mfLicenseInfo;
    }

    /**
     * One entitlement of a subscription: its id (see {@link Entitlement}), its wire type (see
     * {@link EntitlementType}), its value as text and whether it is unlimited.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EntitlementResponse {

        @JsonProperty("id")
        private String id;

        /**
         * Raw type name; toSubscriptionView turns it into an EntitlementType with
         * EntitlementType.fromString.
         */
        @JsonProperty("type")
        private String type;

        /**
         * Kept as text: toSubscriptionView passes a null on as an empty string, and it is parsed
         * as a number only when a page shows it.
         */
        @JsonProperty("value")
        private String value;

        /**
         * A missing key reads as false; when true, pages show "unlimited" instead of the value.
         */
        @JsonProperty("isUnlimited")
        private boolean isUnlimited;

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public boolean isUnlimited() {
            return isUnlimited;
        }
    }
}
