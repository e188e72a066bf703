/*
 * Keeps relative paths into the online manual and knowledge base as string constants, and turns
 * them into full links for a help component. A subclass supplies a manual page and a knowledge
 * base page. getManualLink prefers the manual page and appends it to the support manual base from
 * the ApplicationInfo singleton. If the manual page is null or empty, it appends the knowledge
 * base page to the knowledge base base instead, and if both are, it returns an empty string.
 * buildHtmlElement wraps a complete address in an anchor tag that opens a new browsing context. It
 * first calls validate, which throws unless the address starts with one of those two bases, so
 * callers hand it the result of buildManualLink or buildKnowledgeBaseLink.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.util.ApplicationInfo;

import com.google.common.base.Strings;

import java.util.stream.Stream;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Provide direct linking to help in the online manual and knowledge base
 * <p>
 * To avoid broken links caused by manual restructuring, please use anchor
 * references where possible.
 * <p>
 * To avoid duplicated references, first step is to check if constants in the
 * abstract classes can be reused
 */
public abstract class ManualLink extends BaseComponent {
    // >>> Constants >>>

    // preset manual shortcuts for convenience

    // Common shortcuts across 2 or more manuals
    public static final String ARCHIVING                                                        = "common/sys-archive";
    /**
     * Alias of ARCHIVING. Both are compile-time constants, so a class using either takes in the
     * value when it is built and must be rebuilt if the path changes.
     */
    public static final String SCAN_ARCHIVING                                                   = ARCHIVING;
    /**
     * Manual paths are written as a section folder and a page, with no leading slash. The full
     * address is the support manual base followed directly by this text, and nothing is inserted
     * between them.
     */
    public static final String ARCHIVING_CONFIGURATION                                          = "common/sys-archive-setting-up";
    /**
     * The value becomes
     * common/sys-archive-setting-up/#step-1-install-print-spool-file-viewer-technology, so the
     * link opens the setup page scrolled to that section. Renaming ARCHIVING_CONFIGURATION moves
     * this link too.
     */
    public static final String ARCHIVING_IMAGE_PREVIEW_SUPPORT                                  = ARCHIVING_CONFIGURATION
            + "/#step-1-install-print-spool-file-viewer-technology";
    public static final String CAPTURE                                                          = "applicationserver/device-mf-scanning-integration-introduction";
    public static final String CENTRAL_REPORTS                                                  = "centralreports/cr";
    public static final String MULTI_SITE_DEPLOYMENT                                            = "common/multi-site-and-wan";
    public static final String CLOUD_SERVICES_HOSTING_REGION                                    = "applicationserver/device-mf-scanning-cloud-services";
    public static final String CUSTOMIZATION_SSO                                                = "common/sso";
    public static final String EMAIL_TO_PRINT                                                   = "applicationserver/mobile-email-to-print";
    /**
     * Value is applicationserver/mobile-email-to-print/#interaction-with-other-features, built
     * from EMAIL_TO_PRINT, which must stay declared above it because a static field may not name a
     * later one in its initializer.
     */
    public static final String EMAIL_TO_PRINT_SANDBOX                                           = EMAIL_TO_PRINT
            + "/#interaction-with-other-features";
    public static final String ENCRYPTION                                                       = "releasestation/secure-print-jobs-while-waiting-to-print";
    public static final String NOTIFICATIONS_SMTP                                               = "common/sys-notifications-configure-email";

    public static final String GCP                                                              = "applicationserver/mobile-google-cloud-print";
    /**
     * Unlike its neighbours, this is a complete absolute address rather than a relative path.
     * Handing it to buildManualLink or buildKnowledgeBaseLink would place it after a base, and
     * handing it straight to buildHtmlElement still requires it to begin with one of the two
     * bases.
     */
    public static final String UNIVERSAL_PRINT                                                  = "https://www.vendor.example/kb/Main/UniversalPrintConnector";
    /**
     * Value is the GCP page plus /#mobile-gcp-authentication, so it opens the same page as
     * GCP_SETUP but at that section.
     */
    public static final String GCP_AUTH                                                         = GCP
            + "/#mobile-gcp-authentication";
    /**
     * Plain alias of GCP with no anchor, so it opens the top of the page.
     */
    public static final String GCP_SETUP                                                        = GCP;
    public static final String GCP_SHARING                                                      = GCP
            + "/#mobile-gcp-printer-sharing";
    public static final String GUEST_USERS                                                      = "applicationserver/user-guest";
    public static final String HOLD_RELEASE_QUEUES                                              = "releasestation/rs";
    public static final String INTEGRATED_SCANNING_SETUP                                        = "applicationserver/device-mf-scanning-setting-up";
    /**
     * The anchor is written inline here, while INTEGRATED_SCANNING_SHAREPOINT names the same page
     * without one. Renaming that page means changing both literals.
     */
    public static final String INTEGRATED_SCANNING_DOCPROC                                      = "applicationserver/device-mf-scanning-configure/#step-2-configure-the-capture-settings";
    public static final String INTEGRATED_SCANNING_SELF_HOSTED_DOCPROC                          = "applicationserver/device-mf-scanning-configure-document-processing";
    /**
     * Alias of INTEGRATED_SCANNING_SETUP, so enabling and setup open the same page.
     */
    public static final String INTEGRATED_SCANNING_ENABLE                                       = INTEGRATED_SCANNING_SETUP;
    public static final String INTEGRATED_SCANNING_MACROS                                       = "applicationserver/device-mf-scanning-substitution-variables";
    public static final String INTEGRATED_SCANNING_SHAREPOINT                                   = "applicationserver/device-mf-scanning-configure";
    public static final String INTEGRATED_SCANNING_XML                                          = "applicationserver/device-mf-scanning-xml-metadata";
    /**
     * The double hyphen in the anchor has to match the section id exactly. A browser that finds no
     * matching fragment opens the page at the top.
     */
    public static final String DEVICE_SCAN_TO_FAX_BASIC                                         = "applicationserver/device-mf-scanning-integration-scan-to-fax/#basic-experience--via-the-smtp-connector";
    public static final String DEVICE_SCAN_TO_FAX_ADVANCED                                      = "applicationserver/device-mf-scanning-integration-scan-to-fax/#advanced-experience--via-the-api-connector";
    public static final String DEVICE_SNMP_V3_SETUP                                             = "applicationserver/printer-switch-to-snmpv3";
    public static final String DEVICE_RELEASE_ON_ERROR                                          = "releasestation/device-mf-block-released-jobs-printer-error";
    public static final String IOS_PRINTING                                                     = "applicationserver/mobile-mac-iosprinting";
    public static final String JOB_REDIRECTION                                                  = "applicationserver/find-me-printing-and-load-balancing";
    public static final String PRINT_LOAD_BALANCING_USER_AUTO_RELEASE                           = "applicationserver/find-me-load-balancing/#configuring-users-auto-release-jobs-upon-device-login";
    public static final String MOBILE_PRINTING                                                  = "applicationserver/mobile";
    public static final String MOBILE_PRINTING_CUSTOMIZATION                                    = "applicationserver/mobile-customization";
    public static final String MULTI_PERSONAL_ACCOUNTS                                          = "applicationserver/account-multi-personal";
    public static final String OFFLINE_MODE                                                     = "applicationserver/device-mf-copier-integration-auth-methods/#offline-mode";
    public static final String OFFLINE_POLICIES                                                 = "common/site-server-offline-policies";
    /**
     * OFFLINE_POLICY_AUTH, OFFLINE_POLICY_CREDIT and OFFLINE_POLICY_EXTDIR all resolve to
     * common/site-server-offline-policies/#offline-policies and open the same section. Only
     * OFFLINE_POLICY_ACCOUNT uses #account-selection.
     */
    public static final String OFFLINE_POLICY_AUTH                                              = OFFLINE_POLICIES
            + "/#offline-policies";
    public static final String OFFLINE_POLICY_ACCOUNT                                           = OFFLINE_POLICIES
            + "/#account-selection";
    public static final String OFFLINE_POLICY_CREDIT                                            = OFFLINE_POLICIES
            + "/#offline-policies";
    public static final String OFFLINE_POLICY_EXTDIR                                            = OFFLINE_POLICIES
            + "/#offline-policies";
    public static final String PRINTER_MGMT_COLOR_DETECTION                                     = "applicationserver/printer-color-detection";
    /**
     * Alias of DEVICE_SNMP_V3_SETUP, so both links open the same page. That constant must stay
     * declared above this one.
     */
    public static final String PRINTER_MGMT_SNMP_V3_SETUP                                       = DEVICE_SNMP_V3_SETUP;
    public static final String PRINTER_MGMT_HARDWARE_CHECK                                      = "applicationserver/printer-hwcheck";
    /**
     * Alias of PRINTER_MGMT_HARDWARE_CHECK with no anchor, so both open the top of the hardware
     * check page.
     */
    public static final String PRINTER_MGMT_HARDWARE_CHECK_WHY_DIFF                             = PRINTER_MGMT_HARDWARE_CHECK;
    /**
     * Alias of JOB_REDIRECTION, declared above it as required for a forward-free static
     * initializer.
     */
    public static final String PRINTER_MGMT_LOAD_BALANCING                                      = JOB_REDIRECTION;
    public static final String PRINTER_MGMT_RENAMING                                            = "applicationserver/printer-renaming";
    public static final String PRINTER_MGMT_FAIL_VQ                                             = "applicationserver/printer-fail-mode/#failure-mode-settings-on-virtual-queues";
    public static final String PRINTER_CONVERT_BLOCK_JOBS                                       = "applicationserver/printer-filters";
    public static final String PRINTER_ADVANCE_PRINT_SCRIPTING                                  = "common/script";
    public static final String DEVICE_ADVANCE_PRINT_SCRIPTING                                   = "common/script-device";
    public static final String SCHEDULED_REPORTS                                                = "applicationserver/reports-scheduling";
    public static final String ADVANCED_REPORTS                                                 = "applicationserver/reports-advanced";
    public static final String SERVER_ADDRESS                                                   = "common/server-address";
    public static final String SHARED_ACCOUNT_IMPORT                                            = "applicationserver/account-import-update";
    public static final String SHARED_ACCOUNT_SYNC                                              = "applicationserver/account-sync";
    public static final String SITE_SERVER                                                      = "common/site-server";
    public static final String SYSTEM_BACKUPS                                                   = "common/sys-backups";
    /**
     * Combines the card id page with an in-page anchor. USER_CARD_ID further down names the same
     * page without it.
     */
    public static final String USER_DB_LOOKUP                                                   = "applicationserver/user-card-id/#looking-up-card-numbers-in-an-external-database";
    public static final String USER_GROUP_SYNC_USER_MGMT                                        = "common/sys-user-group-sync-on-demand-user";
    public static final String USER_GROUP_SYNC_LDAP                                             = "common/sys-user-group-sync-ldap";
    public static final String USER_GROUP_SYNC_CARD_ID_LDAP                                     = "common/sys-user-group-sync-ldap/#add-cardidentity-numbers";
    public static final String USER_GROUP_SYNC_CARD_ID_WIN_AD                                   = "common/sys-user-group-sync-active-directory/#import-the-cardidentity-number-from-active-directory";
    public static final String USER_GROUP_SYNC_CARD_ID_GSUITE_LDAP                              = "common/sys-user-group-sync-gcd";
    public static final String USER_GROUP_SYNC_CARD_ID_AZURE_AD                                 = "common/sys-user-group-sync-azure";
    /**
     * This value and USER_GROUP_SYNC_SECONDARY repeat the literal in USER_GROUP_SYNC as separate
     * strings rather than aliases. Changing one leaves the others unchanged.
     */
    public static final String USER_GROUP_SYNC_CARD_ID_REGEX                                    = "common/sys-user-group-sync";
    public static final String USER_GROUP_SYNC_SECONDARY                                        = "common/sys-user-group-sync";
    /**
     * This value is a bare page name with no section folder, the shape used by the KB_ constants
     * rather than by the manual paths.
     */
    public static final String KB_USER_GROUP_SYNC_UPN_AZURE_AD                                  = "UsingUPNswithAzureADSync";
    public static final String USER_GROUP_SYNC_STANDARD_AZURE                                   = "common/sys-user-group-sync-azure-standard-azure";
    public static final String USER_IMPORT                                                      = "applicationserver/user-import-update";
    public static final String WEB_PRINT                                                        = "applicationserver/mobile-print";
    public static final String WEB_PRINT_SETUP                                                  = WEB_PRINT;
    public static final String CUSTOM_PRINTER_FIELDS                                            = "applicationserver/printer-custom-fields";
    public static final String PRINTER_MGMT_WATERMARKING                                        = "applicationserver/printer-watermarking";
    public static final String PRINTER_MGMT_WATERMARKING_TROUBLESHOOT                           = "applicationserver/printer-watermarking/#troubleshooting";
    public static final String PRINTER_MGMT_WATERMARKING_SUB_VARIABLES                          = "applicationserver/printer-watermarking/#substitution-variablesmacros";
    public static final String OFFICE_DEPARTMENT_HISTORY                                        = "applicationserver/user-office-department-history";
    public static final String BATCH_INTERNAL_USER_IMPORT_AND_UPDATE                           = "applicationserver/user-guest-internal/#batch-internal-user-import-and-update";
    public static final String SYS_MGMT_PRIVACY_ANONYMIZE_JOBS                                  = "common/sys-privacy";
    /**
     * Alias of SYS_MGMT_PRIVACY_ANONYMIZE_JOBS, so both privacy settings link to the same page.
     */
    public static final String SYS_MGMT_PRIVACY_LOG_DOC_NAMES                                   = SYS_MGMT_PRIVACY_ANONYMIZE_JOBS;
    public static final String USER_WEB_CUSTOM_NAV_LINKS                                        = "common/customize-user-web-pages";
    public static final String WEB_CASHIER_ITEMS                                                = "webcashier/setup";
    public static final String WEB_CASHIER_CONFIG                                               = "webcashier/configure";
    public static final String USERNAME_ALIASING                                                = "applicationserver/user-username-aliasing";
    public static final String EMAIL_TO_PRINT_GUEST                                             = "applicationserver/user-guest-anonymous";

    // modules
    public static final String APPENDIX_SSL_KEY                                                 = "common/tools-ssl-key-generation";
    /**
     * Same literal as PRINTER_ADVANCE_PRINT_SCRIPTING, but written separately rather than as an
     * alias. The two can drift apart if only one is edited.
     */
    public static final String PRINT_SCRIPTING_HELP                                             = "common/script";
    /**
     * Same literal as DEVICE_ADVANCE_PRINT_SCRIPTING, written separately.
     */
    public static final String DEVICE_SCRIPTING_HELP                                            = "common/script-device";
    public static final String SYSTEM_HEALTH_API                                                = "common/tools-monitor-system-health-api";
    public static final String SYSTEM_HEALTH_API_REFERENCE                                      = "common/tools-monitor-system-health-api-reference";
    public static final String MOBILITY_PRINT                                                   = "applicationserver/mobile-mobility-print";
    public static final String HSTS                                                             = "common/sys-security-options-enforce-https";
    public static final String CUSTOMIZE_CLIENT_UI                                              = "common/customize-user-client";
    public static final String LOOK_AND_FEEL_MORE_INFO                                          = "common/customize";
    /**
     * Alias of USER_WEB_CUSTOM_NAV_LINKS, declared earlier in the class.
     */
    public static final String LOOK_AND_FEEL_USER_UI_MORE_INFO                                  = USER_WEB_CUSTOM_NAV_LINKS;
    /**
     * Unlike the other manual paths, this one has a topics folder and ends in an .htm file name
     * rather than a page slug.
     */
    public static final String JOB_TICKETING_SETUP                                              = "applicationserver/topics/job-ticketing-overview.htm";
    /**
     * Same literal as USER_GROUP_SYNC_CARD_ID_AZURE_AD, held as a separate string.
     */
    public static final String AZURE_AD                                                         = "common/sys-user-group-sync-azure";
    /**
     * Same literal as USER_GROUP_SYNC_CARD_ID_GSUITE_LDAP. GOOGLE_SSO below appends its anchor to
     * this value, so changing it moves that link too.
     */
    public static final String GSUITE_LDAP                                                      = "common/sys-user-group-sync-gcd";
    public static final String GSUITE_LDAP_GROUPS                                               = "common/sys-user-group-sync-gcd-groups";

    // SSO
    public static final String GOOGLE_SSO                                                       = GSUITE_LDAP
            + "/#optional-set-up-google-single-sign-on-for-admin-and-user-web-interfaces";
    /**
     * This knowledge base value carries a Main/ folder, like KB_LEARN_MORE_ABOUT_SUBSCRIPTIONS,
     * while most other KB_ values are bare page names.
     */
    public static final String KB_GOOGLE_SSO                                                    = "Main/configuring-google-single-sign-on-sso";

    // Core shortcuts
    public static final String ACCOUNT_SELECTION_POPUP                                          = "applicationserver/account-popups";
    public static final String CUSTOM_REPORTS                                                   = "applicationserver/reports-custom";
    public static final String DATA_INTEGRATIONS                                                = "applicationserver/configure-data-integrations";
    public static final String INTEGRATED_SCANNING_OVERVIEW                                     = "applicationserver/device-mf-scanning-integration-overview";
    /**
     * The anchor here follows the page name with only a #. The manual paths use /# instead, so the
     * two separator styles are not interchangeable.
     */
    public static final String KB_SUPPORTED_FAX_PROVIDERS_AND_MFDs                              = "Getting-started-with-scan-to-fax#supported-fax-providers-and-mfds";
    public static final String KB_BATCH_USER_IMPORT_UPDATE_EXAMPLES                             = "BatchUserImportUpdateExamples";

    /**
     * USER_OFFICE_DEPARTMENT repeats the literal of OFFICE_DEPARTMENT_HISTORY as a separate
     * string.
     */
    public static final String USER_NAME                                                        = "applicationserver/user-add-update-aliases";
    public static final String USER_OFFICE_DEPARTMENT                                           = "applicationserver/user-office-department-history";
    public static final String USER_CARD_ID                                                     = "applicationserver/user-card-id";
    public static final String USER_GROUPS                                                      = "applicationserver/user-groups";
    public static final String ENVIRONMENTAL_IMPACT                                             = "common/sys-environmental-impact";
    public static final String ACCOUNT_LIST                                                     = "applicationserver/account";
    public static final String ACCOUNT_ADVANCED_OPTIONS                                         = "applicationserver/account-cost-multiplier";
    public static final String ACCOUNT_QUOTA_SCHEDULING                                         = "applicationserver/account-quota-scheduling";
    /**
     * Combines the account security page with the anchor for the network group membership section.
     */
    public static final String ACCOUNT_CONTROL_ACCESS                                           = "applicationserver/account-security/#account-security-using-network-group-membership";
    public static final String BULK_ACCOUNT_OPERATIONS                                          = "applicationserver/account-bulk-ops";
    /**
     * Bare knowledge base page names, without a folder.
     */
    public static final String KB_ALLOW_OTHERS_TO_RELEASE                                       = "DesignatedPrintReleaseConfiguration";
    public static final String KB_UNAUTHENTICATED_PRINTING                                      = "UnauthenticatedPrinting";
    public static final String KB_ADVANCED_CLIENT                                               = "AdvancedClient";
    public static final String PRINTER_COST_ADJUSTMENT                                          = "applicationserver/printer-charge-rates";
    public static final String PRINTER_GROUPS                                                   = "applicationserver/printer-printer-groups";
    public static final String PRINTER_FAILURE_MODE                                             = "applicationserver/printer-fail-mode";
    public static final String PRINTER_CHARGING                                                 = "applicationserver/printer-diff-charging";
    /**
     * SYSTEM_NOTIFICATIONS, CARD_NOTIFICATIONS and TEST_NOTIFICATIONS each spell out this same
     * page with their own anchor, rather than building on this constant.
     */
    public static final String PRINTER_NOTIFICATIONS                                            = "common/sys-notifications-configure";

    public static final String PRINTER_REFUNDS                                                  = "applicationserver/printer-refund-print-jobs";
    public static final String PRINT_RELEASE                                                    = "applicationserver/device-mf-copier-integration-release-print-release";
    public static final String FIND_ME_PRINTING                                                 = "applicationserver/device-mf-copier-integration-release-find-me";
    public static final String REPORTS                                                          = "applicationserver/reports";
    public static final String KB_REPORTS_FAQS                                                  = "ReportsFAQS";
    public static final String CARDS                                                            = "applicationserver/cards";
    public static final String USER_FEATURES                                                    = "clienttool/user-services";
    public static final String ACCOUNT_OPTIONS                                                  = "applicationserver/account-advanced";
    /**
     * Same literal as HOLD_RELEASE_QUEUES, held separately.
     */
    public static final String RELEASE_STATION                                                  = "releasestation/rs";
    public static final String WEB_CASHIER                                                      = "webcashier/wc";
    /**
     * Each of these three points into common/sys-notifications-configure, the same page as
     * PRINTER_NOTIFICATIONS, at a different section.
     */
    public static final String SYSTEM_NOTIFICATIONS                                             = "common/sys-notifications-configure/#system-notifications-for-administrators";
    public static final String CARD_NOTIFICATIONS                                               = "common/sys-notifications-configure/#card-association-user-notification";
    public static final String TEST_NOTIFICATIONS                                               = "common/sys-notifications-configure/#testing-notification-methods";
    /**
     * The same literal appears in USER_GROUP_SYNC_CARD_ID_REGEX and USER_GROUP_SYNC_SECONDARY.
     */
    public static final String USER_GROUP_SYNC                                                  = "common/sys-user-group-sync";
    public static final String ADMIN_RIGHTS                                                     = "common/sys-admin-access";
    public static final String KB_DIAGNOSTICS                                                   = "HowToCollectApplicationServerDebugLogs";
    public static final String KB_SECURITY                                                      = "SecureYourPaperCutServer";

    // System General
    public static final String CONFIG_EDITOR                                                    = "common/sys-config-editor";

    // Logging
    public static final String JOB_LOGS                                                         = "common/sys-logging/#job-logs";
    /**
     * The three logging constants share common/sys-logging and differ only by anchor.
     */
    public static final String APPLICATION_LOGS                                                 = "common/sys-logging/#application-logs";
    public static final String AUDIT_LOGS                                                       = "common/sys-logging/#audit-logs";

    // Security
    public static final String SECURITY_SECURE_CONFIGURATION                                    = "applicationserver/security/secure-configuration";
    /**
     * Holds a relative manual path like the others, not a full address, so it still needs
     * buildManualLink before it can serve as an href.
     */
    public static final String EULA_URL                                                         = "common/license-mfaas";

    /**
     * Knowledge base value with a Main/ folder, for use with buildKnowledgeBaseLink.
     */
    public static final String KB_LEARN_MORE_ABOUT_SUBSCRIPTIONS                                = "Main/important-points-to-know-about-papercut-mf-version-24";
    // <<< Constants <<<


    // >>> Abstract >>>
    /**
     * Set the link on the page to the local manual page (not a fully qualified url).
     * Full url will be built during render.
     *
     * @return a page in the manual to point the user to
     */
    public abstract String getManualPage();


    /**
     * Set the link on the page to the local knowledge base page (not a fully qualified url).
     * Full url will be built during render
     *
     * @return a page in the knowledgebase to point the user to
     */
    public abstract String getKnowledgeBasePage();
    // <<< Abstract <<<


    // >>> Helpers >>>
    public String getManualLink() {
        // the getManualPage value takes precedence over getKnowledgeBasePage
        if (!Strings.isNullOrEmpty(getManualPage())) {
            // getManualPage is called once for the test and again to build the link, so an
            // implementation must return the same value both times.
            return buildManualLink(getManualPage());
        } else if (!Strings.isNullOrEmpty(getKnowledgeBasePage())) {
            // Reached only when the manual page is null or empty. For example, a subclass
            // returning null and KB_DIAGNOSTICS gets the knowledge base base followed by
            // HowToCollectApplicationServerDebugLogs.
            return buildKnowledgeBaseLink(getKnowledgeBasePage());
        }
        // Returns an empty string rather than null when both pages are null or empty.
        return "";
    }


    public static String buildManualLink(String manualPage) {
        // Plain concatenation with no separator added. For CENTRAL_REPORTS the result is the
        // support manual base immediately followed by centralreports/cr. The argument is not
        // checked, so a null page becomes the text null at the end.
        return getApplicationInfo().getSupportManualURL() + manualPage;
    }


    public static String buildKnowledgeBaseLink(String knowledgeBaseLink) {
        // Works the same way as buildManualLink but uses the knowledge base base. For
        // KB_REPORTS_FAQS it yields that base directly followed by ReportsFAQS.
        return getApplicationInfo().getKnowledgeBaseURL() + knowledgeBaseLink;
    }


    /**
     * No field caches the instance. Each build call asks getInstance again for the current bases.
     */
    private static ApplicationInfo getApplicationInfo() {
        return ApplicationInfo.getInstance();
    }


    /**
     * Fixed root path. It uses neither base.
     */
    public static String getIndex() {
        return "/";
    }


    /**
     * Builds an html link from the given document path.
     *
     * @param documentPath
     *            the complete document path to use as the href attribute
     * @param text
     *            the text to display as the link text
     *
     * @return an HTML <b>a</b> element for a help link template
     */
    public static String buildHtmlElement(final String documentPath, final String text) {

        // Runs before any formatting, so an address outside the two bases throws
        // IllegalArgumentException and no markup is returned.
        validate(documentPath);

        // The link text is HTML-escaped, so a text of a<b shows as a&lt;b. The address is placed
        // between single quotes exactly as passed, after validate has accepted it.
        return String.format("<a href='%s' target='_blank' class='help'>%s</a>", documentPath, StringEscapeUtils.escapeHtml(text));
    }


    /**
     * Validates the document path to ensure it starts with a valid source.
     * <br>
     * NOTE: What we want to ensure here is that the path is valid and does not use a relative path or arbitrary scheme. This
     * should only accept paths (prefixes) that match the product knowledge base or support manual locations.
     *
     * @param path
     *            the path to check
     *
     * @throws IllegalArgumentException
     *             if the supplied path starts with an invalid or insecure scheme or prefix.
     */
    private static void validate(final String path) {

        // Builds a two-element stream of the knowledge base base and the support manual base, and
        // keeps those the path starts with, ignoring case. findAny stops at the first match, and
        // orElseThrow throws when neither matches. The Optional's value itself is discarded, so
        // the method only passes or throws. For example, an address from buildKnowledgeBaseLink
        // begins with the knowledge base base and passes.
        Stream.of(ApplicationInfo.getInstance().getKnowledgeBaseURL(), ApplicationInfo.getInstance().getSupportManualURL()).filter(
                validUrlPrefix -> StringUtils.startsWithIgnoreCase(path, validUrlPrefix)).findAny().orElseThrow(
                        () -> new IllegalArgumentException("Invalid document path"));
    }
    // <<< Helpers <<<

}
