/*
 * Resolves a device license extra key to the subscription Entitlement that covers it, by searching
 * a fixed table built once in a static initializer. Two shared lists group many vendor keys under
 * the full embedded app and lite release app entitlements, while every other entitlement owns a
 * single key. The same two lists are exposed unchanged through getters. Lookups ignore case and
 * fall back to Entitlement.UNKNOWN, so callers test against UNKNOWN instead of null.
 */
package biz.brarorex.pcng.service.subscriptions;

import biz.brarorex.pcng.domain.subscriptions.Entitlement;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This file is used to map the External Device License Extra Keys to Licensing Entitlements. Note: Due to a
 * difference in key naming there are some items in here are mapping Subscription Entitlement.VALUE to the Device
 * License Entitlement Extra Keys.
 */
public final class DeviceEntitlementRegistry {

    /**
     * Vendor keys that all resolve to FULL_EMBEDDED_APP; List.of makes the list unmodifiable, so
     * the getter can hand out this same instance.
     */
    private static final List<String> FULL_EMBEDDED_APP_GROUP = List.of("ext-devices-canon",
                                                                        "ext-devices-dell",
                                                                        "ext-devices-epson",
                                                                        "ext-devices-fuji-xerox-aip",
                                                                        "ext-devices-fujifilm",
                                                                        "ext-devices-hp",
                                                                        "ext-devices-katun",
                                                                        "ext-devices-konica-minolta",
                                                                        "ext-devices-kyocera-mita",
                                                                        "ext-devices-lexmark",
                                                                        "ext-devices-muratec",
                                                                        "ext-devices-oki",
                                                                        "ext-devices-ricoh",
                                                                        "ext-devices-riso",
                                                                        "ext-devices-samsung",
                                                                        "ext-devices-sharp-osa",
                                                                        "ext-devices-sindoh",
                                                                        "ext-devices-toshiba",
                                                                        "ext-devices-xerox");

    /**
     * Vendor keys that all resolve to LITE_RELEASE_APP. Several are a full-group key plus a
     * suffix, such as ext-devices-hp and ext-devices-hp-prn; matching compares whole strings, so
     * each resolves to its own group.
     */
    private static final List<String> LITE_RELEASE_APP_GROUP = List.of("ext-devices-brother",
                                                                       "ext-devices-fujifilm-prn",
                                                                       "ext-devices-hp-prn",
                                                                       "ext-devices-hp-pro-fr",
                                                                       "ext-devices-lexmark-prn",
                                                                       "ext-devices-ricoh-prn",
                                                                       "ext-devices-sharp-prn",
                                                                       "ext-devices-toshiba-prn",
                                                                       "ext-devices-xerox-prn",
                                                                       "ext-devices-dell-prn",
                                                                       "ext-devices-oki-prn",
                                                                       "ext-devices-canon-alp");


    /**
     * EnumMap iterates in the declaration order of Entitlement, which fixes the search order of
     * getEntitlement; it is filled only in the static block and not changed afterwards.
     */
    private static final Map<Entitlement, List<String>> REGISTRY = new EnumMap<>(Entitlement.class);

    static {
        // Both group entitlements point at the shared lists, so lookups and the getters see the
        // same keys.
        REGISTRY.put(Entitlement.FULL_EMBEDDED_APP, FULL_EMBEDDED_APP_GROUP);
        REGISTRY.put(Entitlement.LITE_RELEASE_APP, LITE_RELEASE_APP_GROUP);
        // Each remaining entry pairs one entitlement with a one-element list; a key listed under
        // two entitlements would resolve to whichever comes first in enum order.
        REGISTRY.put(Entitlement.EXT_DEVICES_CARTADIS_CPAD, List.of("ext-devices-cartadis-cpad"));
        REGISTRY.put(Entitlement.EXT_DEVICES_BIOSTORE, List.of("ext-devices-biostore"));
        REGISTRY.put(Entitlement.EXT_DEVICES_COPICODE_IP, List.of("ext-devices-copicode-ip"));
        REGISTRY.put(Entitlement.EXT_DEVICES_JAMEX_NETPAD, List.of("ext-devices-jamex-netpad"));
        REGISTRY.put(Entitlement.EXT_DEVICES_PRINT_RELEASE_CARD, List.of("ext-devices-print-release-card"));
        REGISTRY.put(Entitlement.EXT_DEVICES_SELECTEC, List.of("ext-devices-selectec"));
        REGISTRY.put(Entitlement.EXT_DEVICES_VCC, List.of("ext-devices-vcc"));
        // The key is shorter than the entitlement name, so a lookup must pass ext-devices-itc
        // itself (in any case) to get this entitlement.
        REGISTRY.put(Entitlement.EXT_DEVICES_ITC_COPIER_TERM, List.of("ext-devices-itc"));
        REGISTRY.put(Entitlement.EXT_DEVICES_GENERIC, List.of("ext-devices-generic"));
        // Payment gateway keys use the payment-gateways- prefix and go through the same lookup as
        // device keys.
        REGISTRY.put(Entitlement.PAYMENT_GATEWAY_10_SQUARED_GTS, List.of("payment-gateways-10-squared-gts"));
        REGISTRY.put(Entitlement.PAYMENT_GATEWAY_ITS_GTS_02, List.of("payment-gateways-its-gts-02"));
        REGISTRY.put(Entitlement.PAYMENT_GATEWAY_SELECTEC, List.of("payment-gateways-selectec"));
        REGISTRY.put(Entitlement.PAYMENT_GATEWAY_MONWA, List.of("payment-gateways-monwa"));
        REGISTRY.put(Entitlement.PAYMENT_GATEWAY_TOUCHMATE, List.of("payment-gateways-touchmate"));
        REGISTRY.put(Entitlement.PAYMENT_GATEWAY_PC_PAY, List.of("payment-gateways-pc-pay"));
        REGISTRY.put(Entitlement.PAYMENT_GATEWAY_JAMEX_NETPAD, List.of("payment-gateways-jamex-netpad"));
        REGISTRY.put(Entitlement.PAYMENT_GATEWAY_ITC, List.of("payment-gateways-itc"));
        REGISTRY.put(Entitlement.PAYMENT_GATEWAY_COPICODE_IP, List.of("payment-gateways-copicode-ip"));
        REGISTRY.put(Entitlement.PAYMENT_GATEWAY_CARTADIS_CPAD, List.of("payment-gateways-cartadis-cpad"));
        REGISTRY.put(Entitlement.PAYMENT_GATEWAY_UNICARD_RELOAD, List.of("payment-gateways-unicard-reload"));
        REGISTRY.put(Entitlement.PAYMENT_GATEWAY_PAYTEC_EFTPOS, List.of("payment-gateways-paytec-eftpos"));
        REGISTRY.put(Entitlement.PAYMENT_GATEWAY_INTERCARD, List.of("payment-gateways-intercard"));
        REGISTRY.put(Entitlement.PAYMENT_GATEWAY_VCC, List.of("payment-gateways-vcc"));

    }

    /**
     * Private constructor: the class only offers static members and cannot be instantiated from
     * outside.
     */
    private DeviceEntitlementRegistry() {

    }

    /**
     * Null, empty and whitespace-only input, like a key found in no list, gives UNKNOWN.
     */
    public static Entitlement getEntitlement(String licenseExtraKey) {
        if (StringUtils.isNotBlank(licenseExtraKey)) {
            // Linear scan over every entry and key, stopping at the first hit; for example
            // EXT-DEVICES-CANON matches ext-devices-canon and yields FULL_EMBEDDED_APP, while
            // ext-devices-canon-alp yields LITE_RELEASE_APP.
            return REGISTRY.entrySet().stream().filter(registryEntry -> registryEntry.getValue().stream()
                    .anyMatch(val -> val.equalsIgnoreCase(licenseExtraKey))).map(Map.Entry::getKey).findFirst().orElse(Entitlement.UNKNOWN);
        }

        return Entitlement.UNKNOWN;
    }

    /**
     * Returns the shared unmodifiable list itself, so callers see the table's order and cannot
     * alter it.
     */
    public static List<String> getFullEmbeddedAppGroup() {
        return FULL_EMBEDDED_APP_GROUP;
    }

    /**
     * Same shared unmodifiable instance as used in the registry.
     */
    public static List<String> getLiteReleaseAppGroup() {
        return LITE_RELEASE_APP_GROUP;
    }
}
