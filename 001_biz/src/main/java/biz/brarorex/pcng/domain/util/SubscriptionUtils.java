package biz.brarorex.pcng.domain.util;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.subscriptions.Entitlement;
import biz.brarorex.pcng.domain.subscriptions.EntitlementType;
import biz.brarorex.pcng.domain.subscriptions.EntitlementView;
import biz.brarorex.pcng.domain.subscriptions.Property;
import biz.brarorex.pcng.domain.subscriptions.PropertyResponse;
import biz.brarorex.pcng.domain.subscriptions.Subscription;
import biz.brarorex.pcng.domain.subscriptions.SubscriptionResponse;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.Formatter;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IMessages;

/**
 * Helpers for subscriptions: mapping gateway responses to {@link Subscription} views and the
 * display values the registration and subscription pages show.
 * <p>
 * Data encrypted by the subscriptions gateway, and the customer reference number the vendor's
 * contact form expects encrypted, need keys the program does not hold. Those methods fail: they
 * throw or return nothing, and accept no data.
 */
public final class SubscriptionUtils {

    private static final String PAYMENT_GATEWAY_PREFIX = "payment-gateways-";
    private static final String EXTRA_PREFIX = "extra-";

    private SubscriptionUtils() {
    }

    /**
     * A null list gives an empty one.
     */
    public static List<Subscription> toSubscriptionListView(@Nullable List<SubscriptionResponse> responses) {
        if (responses == null) {
            return Collections.emptyList();
        }
        return responses.stream()
                .filter(Objects::nonNull)
                .map(SubscriptionUtils::toSubscriptionView)
                .collect(Collectors.toList());
    }

    public static Subscription toSubscriptionView(SubscriptionResponse response) {
        final List<EntitlementView> entitlements = response.getEntitlements().stream()
                .filter(Objects::nonNull)
                .map(e -> new EntitlementView(e.getId(), EntitlementType.fromString(e.getType()),
                        StringUtils.defaultString(e.getValue()), e.isUnlimited()))
                .collect(Collectors.toList());
        final List<Property> properties = response.getProperties().stream()
                .filter(Objects::nonNull)
                .map(SubscriptionUtils::toProperty)
                .collect(Collectors.toList());

        return new Subscription(
                response.getId(),
                response.getOrderId(),
                response.getCustomerReferenceNumber(),
                response.getOrganizationName(),
                response.getPartnerName(),
                response.getPartnerEmail(),
                response.getPartnerPhone(),
                response.getPartnerWebsite(),
                response.getSalesEmail(),
                response.getSalesPhone(),
                response.getCompanyWebsite(),
                response.getStatus(),
                response.getType(),
                response.getSubtype(),
                response.getStartDate(),
                response.getExpiryDate(),
                response.getActivatedAt(),
                response.getCreatedAt(),
                response.isPseudoSubscription(),
                entitlements,
                properties);
    }

    private static Property toProperty(PropertyResponse response) {
        return new Property(response.getId(), response.getValue());
    }

    /**
     * Decrypts the claim data the subscriptions gateway sent. The program holds no key for that
     * data, so this always fails and no stored or supplied subscription data is accepted.
     */
    public static String decryptSubscriptions(String encryptedSubscriptions, String installId,
                                              int encryptionKeyLength, String encryptionSalt)
            throws GeneralSecurityException {
        throw new GeneralSecurityException("No key is available to decrypt subscriptions data");
    }

    /**
     * Encrypting the customer reference number for the vendor's contact form needs the vendor's
     * key, which the program does not hold, so nothing is returned.
     */
    @Nullable
    public static String encryptCrn(String crnValue, byte[] iv) {
        return null;
    }

    /**
     * No key is held for an encrypted customer reference number, so this always fails.
     */
    public static String decryptCrn(String encryptedCrn) throws GeneralSecurityException {
        throw new GeneralSecurityException("No key is available to decrypt the customer reference number");
    }

    /**
     * The contact update form takes the customer reference number encrypted (see encryptCrn). As
     * that cannot be done, there is no URL; callers then report that none could be made.
     */
    @Nullable
    public static String getUpdateContactsUrlFromCrn(@Nullable String crn) {
        return null;
    }

    /**
     * A subscription with a module entitlement licenses the print module, as the subscription
     * license does.
     */
    public static List<ApplicationModuleEnum> getModules(@Nullable Subscription subscription) {
        if (subscription == null) {
            return Collections.emptyList();
        }
        final boolean hasModule = subscription.getEntitlements().stream()
                .anyMatch(e -> e.getId().isModuleEntitlement());
        return hasModule ? List.of(ApplicationModuleEnum.PRINT) : Collections.emptyList();
    }

    /**
     * The value of the entitlement with this constant name (see {@link Entitlement#name()}):
     * "unlimited" from the messages when unlimited, else the number formatted for the locale, 0 if
     * the subscription lacks the entitlement. A value that is not a number is shown as it is.
     */
    public static String getEntitlementIntValue(String name, Subscription subscription, IMessages messages,
                                                Locale locale) {
        final EntitlementView view = findEntitlement(subscription, Entitlement.fromName(name));
        if (view == null) {
            return Formatter.formatInteger(0, locale);
        }
        if (view.isUnlimited()) {
            return messages.getMessage("unlimited");
        }
        final String value = StringUtils.trimToEmpty(view.getValue());
        try {
            return Formatter.formatInteger(Integer.parseInt(value), locale);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * As on the registration page, only the print enablement pack has a value shown (its zone
     * count, or "unlimited"); other packs show nothing beside their name.
     */
    public static String getPackLicenseValue(String packId, Subscription subscription, IMessages messages,
                                             Locale locale) {
        final Entitlement pack = Entitlement.fromId(packId);
        if (pack != Entitlement.PRINT_ENABLEMENT_PACK) {
            return "";
        }
        final EntitlementView view = findEntitlement(subscription, pack);
        if (view == null) {
            return "";
        }
        final Object displayValue = view.isUnlimited()
                ? messages.getMessage("unlimited")
                : getEntitlementIntValue(pack.name(), subscription, messages, locale);
        return messages.format("zones-label", displayValue);
    }

    /**
     * The payment gateway entitlements the subscription grants, ordered by display name.
     */
    public static List<String> getPaymentGatewayKeys(Subscription subscription,
                                                     @Nullable LicenseManager.License license) {
        return subscription.getEntitlements().stream()
                .filter(e -> e.getId().isPaymentGatewayEntitlement())
                .filter(EntitlementView::hasValueGreaterThanZero)
                .map(EntitlementView::getKey)
                .distinct()
                .sorted(createExtraKeyComparator(license))
                .collect(Collectors.toList());
    }

    /**
     * The payment gateways the license grants (extras with a value other than 0), ordered by
     * display name.
     */
    public static List<String> getPaymentGatewayKeys(LicenseManager.License license) {
        return licensedExtraKeys(license, PAYMENT_GATEWAY_PREFIX);
    }

    /**
     * Extras are listed only for a full license that does not already grant every extra, and only
     * when it has any.
     */
    public static boolean isDisplayExtrasLicenses(@Nullable LicenseManager.License license) {
        return license != null
                && !license.isTrialLicense()
                && !license.hasUnrestrictedExtras()
                && !getExtraLicenseKeys(license).isEmpty();
    }

    /**
     * The "extra-" entitlements the license holds, ordered by display name.
     */
    public static List<String> getExtraLicenseKeys(@Nullable LicenseManager.License license) {
        if (license == null) {
            return Collections.emptyList();
        }
        return licensedExtraKeys(license, EXTRA_PREFIX);
    }

    /**
     * Orders entitlement keys by their display name (ignoring case), then by key. Without a
     * license the keys themselves are compared.
     */
    public static Comparator<String> createExtraKeyComparator(@Nullable LicenseManager.License license) {
        if (license == null) {
            return Comparator.naturalOrder();
        }
        return Comparator.<String, String>comparing(license::getExtraLicenseDisplayName,
                        String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Comparator.naturalOrder());
    }

    /**
     * The note on how many of an extra the subscription includes, e.g. for advanced scanning or
     * cloud document processing devices. Empty when the subscription does not include the extra.
     */
    public static String getExtraFreeInclusionMessage(String extraKey, Subscription subscription,
                                                      IMessages messages) {
        final EntitlementView view = findEntitlement(subscription, Entitlement.fromId(extraKey));
        if (view == null || !view.hasValueGreaterThanZero()) {
            return "";
        }
        return messages.format("extra-free-inclusion", StringUtils.trimToEmpty(view.getValue()));
    }

    @Nullable
    private static EntitlementView findEntitlement(@Nullable Subscription subscription, Entitlement entitlement) {
        if (subscription == null || !entitlement.isKnown()) {
            return null;
        }
        return subscription.getEntitlements().stream()
                .filter(e -> e.getId() == entitlement)
                .findFirst()
                .orElse(null);
    }

    private static List<String> licensedExtraKeys(LicenseManager.License license, String prefix) {
        // getExtraKeys is a live view of a synchronized map; copying it takes the map's lock.
        return List.copyOf(license.getExtraKeys()).stream()
                .filter(key -> key.startsWith(prefix))
                .filter(key -> {
                    final String value = license.getExtraValue(key, "");
                    return StringUtils.isNotBlank(value) && !"0".equals(value.trim());
                })
                .sorted(createExtraKeyComparator(license))
                .collect(Collectors.toList());
    }
}
