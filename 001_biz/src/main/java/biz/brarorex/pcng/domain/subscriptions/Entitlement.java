/*
 * Defines the set of entitlement keys, each tied to a lowercase string id. Incoming ids or
 * constant names are resolved through fromId or fromName. Both fall back to UNKNOWN instead of
 * throwing, so callers check isKnown afterwards. The is...Entitlement predicates then sort a
 * resolved constant into a group by testing membership in a fixed list, so adding a constant does
 * not place it in any group by itself.
 */
package biz.brarorex.pcng.domain.subscriptions;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public enum Entitlement {
    /**
     * Returned by fromId and fromName for any input that matches no other constant; isKnown
     * returns false only for this constant.
     */
    UNKNOWN("unknown"),

    FULL_EMBEDDED_APP("full_embedded_app"),
    LITE_RELEASE_APP("lite_release_app"),

    EXT_DEVICES_GENERIC("ext-devices-generic"),
    EXT_DEVICES_CARTADIS_CPAD("ext-devices-cartadis-cpad"),
    EXT_DEVICES_COPICODE_IP("ext-devices-copicode-ip"),
    EXT_DEVICES_JAMEX_NETPAD("ext-devices-jamex-netpad"),
    EXT_DEVICES_PRINT_RELEASE_CARD("ext-devices-print-release-card"),

    EXT_DEVICES_SELECTEC("ext-devices-selectec"),
    EXT_DEVICES_VCC("ext-devices-vcc"),
    EXT_DEVICES_BIOSTORE("ext-devices-biostore"),

    /**
     * The id is shorter than the constant name, so fromId only finds this constant by
     * "ext-devices-itc".
     */
    EXT_DEVICES_ITC_COPIER_TERM("ext-devices-itc"),

    USERS_LICENSED("users-licensed"),
    SITE_SERVERS_LICENSED("site-servers-licensed"),
    RELEASE_STATIONS_LICENSED("release-stations-licensed"),

    PRINT_ENABLEMENT_PACK("pack-print-enablement"),
    VDI_PRINT_ENABLEMENT_PACK("pack-print-enablement-vdi"),
    OCR_PROCESSING_PACK("pack-ocr-processing"),

    MODULE_PRINT("module-print"),

    EDITION("edition"),

    SUPPORT_EXPIRY_DATE("support-expiry-date"),

    UPDATES_EXPIRY_DATE("updates-expiry-date"),
    UPDATES_EXPIRY_POLICY("updates-expiry-policy"),
    LICENSED_VERSION("licensed-version"),

    // --- Payment Gateway ---
    PAYMENT_GATEWAY_CARTADIS_CPAD("payment-gateways-cartadis-cpad"),
    /**
     * Every id in this block starts with "payment-gateways-", but grouping is decided by the
     * explicit list in isPaymentGatewayEntitlement, not by this prefix.
     */
    PAYMENT_GATEWAY_COPICODE_IP("payment-gateways-copicode-ip"),
    PAYMENT_GATEWAY_CASHNET("payment-gateways-cashnet"),
    PAYMENT_GATEWAY_RBS_WORLDPAY("payment-gateways-rbs-worldpay"),
    PAYMENT_GATEWAY_INTERCARD("payment-gateways-intercard"),
    PAYMENT_GATEWAY_PAYTEC_EFTPOS("payment-gateways-paytec-eftpos"),
    PAYMENT_GATEWAY_MY_STUDENT_ACCOUNT("payment-gateways-my-student-account"),
    PAYMENT_GATEWAY_AUTHORIZE_NET("payment-gateways-authorize-net"),
    PAYMENT_GATEWAY_REALEX_RR("payment-gateways-realex-rr"),
    PAYMENT_GATEWAY_TXN_FILE("payment-gateways-txn-file"),
    PAYMENT_GATEWAY_UNICARD_RELOAD("payment-gateways-unicard-reload"),
    PAYMENT_GATEWAY_PC_PAY("payment-gateways-pc-pay"),
    PAYMENT_GATEWAY_JAMEX_NETPAD("payment-gateways-jamex-netpad"),
    PAYMENT_GATEWAY_HEARTLAND("payment-gateways-heartland"),
    PAYMENT_GATEWAY_BARCLAYCARD("payment-gateways-barclaycard"),
    PAYMENT_GATEWAY_VCC("payment-gateways-vcc"),
    PAYMENT_GATEWAY_TOUCHNET("payment-gateways-touchnet"),
    PAYMENT_GATEWAY_TOUCHNET_ONECARD("payment-gateways-touchnet-onecard"),
    PAYMENT_GATEWAY_COMMWEB("payment-gateways-commweb"),
    PAYMENT_GATEWAY_MONWA("payment-gateways-monwa"),
    PAYMENT_GATEWAY_PAYPAL_PAYFLOW("payment-gateways-paypal-payflow"),
    PAYMENT_GATEWAY_CYBERSOURCE("payment-gateways-cybersource"),
    PAYMENT_GATEWAY_MONERIS("payment-gateways-moneris"),
    PAYMENT_GATEWAY_PAYEX("payment-gateways-payex"),
    PAYMENT_GATEWAY_ITS_GTS_02("payment-gateways-its-gts-02"),

    PAYMENT_GATEWAY_TOUCHMATE("payment-gateways-touchmate"),
    PAYMENT_GATEWAY_ITC("payment-gateways-itc"),
    PAYMENT_GATEWAY_NELNET("payment-gateways-nelnet"),
    PAYMENT_GATEWAY_NUVISION("payment-gateways-nuvision"),
    PAYMENT_GATEWAY_CARDSMITH("payment-gateways-cardsmith"),
    PAYMENT_GATEWAY_CYBERSOURCE_SA("payment-gateways-cybersource-sa"),
    PAYMENT_GATEWAY_PAYPAL_WPS("payment-gateways-paypal-wps"),

    PAYMENT_GATEWAY_OFFICIAL_PAYMENTS("payment-gateways-official-payments"),
    PAYMENT_GATEWAY_10_SQUARED_GTS("payment-gateways-10-squared-gts"),
    PAYMENT_GATEWAY_EXT_ACCT_API("payment-gateways-ext-acct-api"),
    PAYMENT_GATEWAY_BLACKBOARD("payment-gateways-blackboard"),
    PAYMENT_GATEWAY_SELECTEC("payment-gateways-selectec"),
    PAYMENT_GATEWAY_CBORD("payment-gateways-cbord"),

    // --- Unrestricted Extras ---
    UNRESTRICTED_EXTRAS("unrestricted-extras"),
    EXTRA_GROWS_TREES_PLANTED("extra-grows-trees-planted"),
    EXTRA_FAX_CONNECTOR("extra-fax-connector"),
    EXTRA_JOB_TICKETING_FABLABS("extra-job-ticketing-fablabs"),
    EXTRA_JOB_TICKETING_MINI_ROOMS("extra-job-ticketing-mini-rooms"),
    EXTRA_JOB_TICKETING_ROOMS("extra-job-ticketing-rooms"),
    EXTRA_EPIC_PRINT_CONNECTOR("extra-epic-print-connector"),

    EXTRA_CLOUD_DOC_PROC("extra-cloud-doc-proc"),

    ADVANCED_CLIENTS_LICENSED("advanced-clients-licensed"),

    ORGANIZATION_TYPE("organization-type");

    /**
     * Ids must stay distinct even when case is ignored, because fromId compares case-insensitively
     * and returns the first match in declaration order.
     */
    private final String id;

    Entitlement(String id) {
        this.id = id;
    }

    public String id() {
        return this.id;
    }

    public boolean isKnown() {
        return this != UNKNOWN;
    }

    /**
     * Scans all constants comparing ids case-insensitively, so "MODULE-PRINT" resolves to
     * MODULE_PRINT. A null or unmatched id yields UNKNOWN, because equalsIgnoreCase returns false
     * for null.
     */
    public static Entitlement fromId(String id) {
        return Arrays.stream(values())
                .filter(x -> x.id.equalsIgnoreCase(id))
                .findFirst()
                .orElse(UNKNOWN);
    }

    /**
     * Matches the exact, case-sensitive constant name, so "MODULE_PRINT" resolves but
     * "module_print" or "module-print" yields UNKNOWN. The catch turns valueOf's exceptions for an
     * unknown or null name into UNKNOWN.
     */
    public static Entitlement fromName(String name) {
        try {
            return valueOf(name);
        } catch (Exception ex) {
            return Entitlement.UNKNOWN;
        }
    }

    /**
     * True only for the three pack constants. MODULE_PRINT and the extras are not included.
     */
    public boolean isPackEntitlement() {
        return List.of(PRINT_ENABLEMENT_PACK, VDI_PRINT_ENABLEMENT_PACK, OCR_PROCESSING_PACK).contains(this);
    }

    public boolean isModuleEntitlement() {
        return Objects.equals(Entitlement.MODULE_PRINT, this);
    }

    /**
     * Only the two app constants count. None of the EXT_DEVICES_* constants make this return true.
     */
    public boolean isDeviceEntitlement() {
        return List.of(FULL_EMBEDDED_APP, LITE_RELEASE_APP).contains(this);
    }

    /**
     * UNRESTRICTED_EXTRAS and the other EXTRA_* constants are excluded; only the three job
     * ticketing extras match.
     */
    public boolean isJobTicketingEntitlement() {
        return List.of(Entitlement.EXTRA_JOB_TICKETING_ROOMS,
                Entitlement.EXTRA_JOB_TICKETING_MINI_ROOMS,
                Entitlement.EXTRA_JOB_TICKETING_FABLABS).contains(this);
    }

    /**
     * Membership is by this hand-kept list, so a newly added PAYMENT_GATEWAY_* constant returns
     * false here until it is listed.
     */
    public boolean isPaymentGatewayEntitlement() {
        return List.of(
                PAYMENT_GATEWAY_10_SQUARED_GTS,
                PAYMENT_GATEWAY_AUTHORIZE_NET,
                PAYMENT_GATEWAY_BARCLAYCARD,
                PAYMENT_GATEWAY_BLACKBOARD,
                PAYMENT_GATEWAY_CARDSMITH,
                PAYMENT_GATEWAY_CARTADIS_CPAD,
                PAYMENT_GATEWAY_CASHNET,
                PAYMENT_GATEWAY_CBORD,
                PAYMENT_GATEWAY_COMMWEB,
                PAYMENT_GATEWAY_COPICODE_IP,
                PAYMENT_GATEWAY_CYBERSOURCE_SA,
                PAYMENT_GATEWAY_HEARTLAND,
                PAYMENT_GATEWAY_INTERCARD,
                PAYMENT_GATEWAY_ITC,
                PAYMENT_GATEWAY_JAMEX_NETPAD,
                PAYMENT_GATEWAY_MONERIS,
                PAYMENT_GATEWAY_MONWA,
                PAYMENT_GATEWAY_MY_STUDENT_ACCOUNT,
                PAYMENT_GATEWAY_NELNET,
                PAYMENT_GATEWAY_NUVISION,
                PAYMENT_GATEWAY_OFFICIAL_PAYMENTS,
                PAYMENT_GATEWAY_PAYPAL_PAYFLOW,
                PAYMENT_GATEWAY_PAYPAL_WPS,
                PAYMENT_GATEWAY_PAYTEC_EFTPOS,
                PAYMENT_GATEWAY_PC_PAY,
                PAYMENT_GATEWAY_RBS_WORLDPAY,
                PAYMENT_GATEWAY_REALEX_RR,
                PAYMENT_GATEWAY_TOUCHNET,
                PAYMENT_GATEWAY_TOUCHNET_ONECARD,
                PAYMENT_GATEWAY_TXN_FILE,
                PAYMENT_GATEWAY_UNICARD_RELOAD,
                PAYMENT_GATEWAY_VCC,
                PAYMENT_GATEWAY_CYBERSOURCE,
                PAYMENT_GATEWAY_EXT_ACCT_API,
                PAYMENT_GATEWAY_ITS_GTS_02,
                PAYMENT_GATEWAY_PAYEX,
                PAYMENT_GATEWAY_SELECTEC,
                PAYMENT_GATEWAY_TOUCHMATE).contains(this);
    }
}
