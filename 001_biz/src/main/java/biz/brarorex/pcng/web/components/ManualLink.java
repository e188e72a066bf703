/*
 * Holds a catalogue of help-page paths, and helpers that turn a path into a full link or an HTML
 * anchor. A subclass supplies a manual page and a knowledge-base page. getManualLink prefers the
 * manual page and puts the manual base URL from ApplicationInfo in front of it, and otherwise does
 * the same with the knowledge-base page and its base URL. buildHtmlElement accepts only a link
 * that already starts with one of those two base URLs, and wraps it in an anchor with target
 * _blank. The static helpers read ApplicationInfo on every call, so no base URL is cached in this
 * class.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.util.ApplicationInfo;

import com.google.common.base.Strings;

import java.util.stream.Stream;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public abstract class ManualLink extends BaseComponent {

  /**
   * Most constants are paths relative to the manual base URL and are passed to buildManualLink,
   * which appends them as they are with no separator added.
   */
  public static final String ARCHIVING = "common/sys-archive";
  /**
   * Has the same value as ARCHIVING, so both names lead to the same manual page; several later
   * pairs, such as PRINT_SCRIPTING_HELP and PRINTER_ADVANCE_PRINT_SCRIPTING, work the same way.
   */
  public static final String SCAN_ARCHIVING = "common/sys-archive";
  public static final String ARCHIVING_CONFIGURATION = "common/sys-archive-setting-up";
  /**
   * Built from ARCHIVING_CONFIGURATION plus a "/#..." fragment, so the link opens that page at one
   * section; changing the base constant moves this link as well.
   */
  public static final String ARCHIVING_IMAGE_PREVIEW_SUPPORT =
      ARCHIVING_CONFIGURATION + "/#step-1-install-print-spool-file-viewer-technology";
  public static final String CAPTURE = "applicationserver/device-mf-scanning-integration-introduction";
  public static final String CENTRAL_REPORTS = "centralreports/cr";
  public static final String MULTI_SITE_DEPLOYMENT = "common/multi-site-and-wan";
  public static final String CLOUD_SERVICES_HOSTING_REGION = "applicationserver/device-mf-scanning-cloud-services";
  public static final String CUSTOMIZATION_SSO = "common/sso";
  public static final String EMAIL_TO_PRINT = "applicationserver/mobile-email-to-print";
  public static final String EMAIL_TO_PRINT_SANDBOX = "applicationserver/mobile-email-to-print/#interaction-with-other-features";
  public static final String ENCRYPTION = "releasestation/secure-print-jobs-while-waiting-to-print";
  public static final String NOTIFICATIONS_SMTP = "common/sys-notifications-configure-email";
  public static final String GCP = "applicationserver/mobile-google-cloud-print";
  /**
   * Unlike most constants here, this holds a complete address with a scheme rather than a path to
   * append to a base URL.
   */
  public static final String UNIVERSAL_PRINT = "https://www.vendor.example/kb/Main/UniversalPrintConnector"; // external
  public static final String FREE_INCLUSIONS = "common/free-inclusions";
  /**
   * Derived from GCP, so if the manual base is B, buildManualLink(GCP_AUTH) gives B +
   * "applicationserver/mobile-google-cloud-print/#mobile-gcp-authentication".
   */
  public static final String GCP_AUTH = GCP + "/#mobile-gcp-authentication";
  /**
   * An alias: it takes the value of GCP rather than its own path, so the two always name the same
   * page.
   */
  public static final String GCP_SETUP = GCP;
  public static final String GCP_SHARING = GCP + "/#mobile-gcp-printer-sharing";
  public static final String GUEST_USERS = "applicationserver/user-guest";
  public static final String HOLD_RELEASE_QUEUES = "releasestation/rs";
  public static final String ADVANCED_FIND_ME_RELEASE =
      "applicationserver/find-me-printing-and-load-balancing-configuration";
  public static final String INTEGRATED_SCANNING_SETUP = "applicationserver/device-mf-scanning-setting-up";
  public static final String INTEGRATED_SCANNING_DOCPROC =
      "applicationserver/device-mf-scanning-configure/#step-2-configure-the-capture-settings";
  public static final String INTEGRATED_SCANNING_SELF_HOSTED_DOCPROC =
      "applicationserver/device-mf-scanning-configure-document-processing";
  /**
   * An alias of INTEGRATED_SCANNING_SETUP; changing that constant also changes this link.
   */
  public static final String INTEGRATED_SCANNING_ENABLE = INTEGRATED_SCANNING_SETUP;
  public static final String INTEGRATED_SCANNING_MACROS = "applicationserver/device-mf-scanning-substitution-variables";
  public static final String INTEGRATED_SCANNING_SHAREPOINT = "applicationserver/device-mf-scanning-configure";
  public static final String INTEGRATED_SCANNING_XML = "applicationserver/device-mf-scanning-xml-metadata";
  /**
   * The fragment after "/#" chooses a section of the scan-to-fax page; DEVICE_SCAN_TO_FAX_ADVANCED
   * points to another section of the same page.
   */
  public static final String DEVICE_SCAN_TO_FAX_BASIC = "applicationserver/device-mf-scanning-integration-scan-to-fax/#basic-experience--via-the-smtp-connector";
  public static final String DEVICE_SCAN_TO_FAX_ADVANCED = "applicationserver/device-mf-scanning-integration-scan-to-fax/#advanced-experience--via-the-api-connector";
  public static final String DEVICE_SNMP_V3_SETUP = "applicationserver/printer-switch-to-snmpv3";
  public static final String DEVICE_RELEASE_ON_ERROR = "releasestation/device-mf-block-released-jobs-printer-error";
  public static final String IOS_PRINTING = "applicationserver/mobile-mac-iosprinting";
  public static final String JOB_REDIRECTION = "applicationserver/find-me-printing-and-load-balancing";
  public static final String PRINT_LOAD_BALANCING_USER_AUTO_RELEASE =
      "applicationserver/find-me-load-balancing/#configuring-users-auto-release-jobs-upon-device-login";
  public static final String MOBILE_PRINTING = "applicationserver/mobile";
  public static final String MOBILE_PRINTING_CUSTOMIZATION = "applicationserver/mobile-customization";
  public static final String MULTI_PERSONAL_ACCOUNTS = "applicationserver/account-multi-personal";
  public static final String OFFLINE_MODE = "applicationserver/device-mf-copier-integration-auth-methods/#offline-mode";
  public static final String OFFLINE_POLICIES = "common/site-server-offline-policies";
  /**
   * OFFLINE_POLICY_AUTH, OFFLINE_POLICY_CREDIT and OFFLINE_POLICY_EXTDIR all give the same path
   * and fragment, while OFFLINE_POLICY_ACCOUNT points to another section.
   */
  public static final String OFFLINE_POLICY_AUTH = OFFLINE_POLICIES + "/#offline-policies";
  public static final String OFFLINE_POLICY_ACCOUNT = OFFLINE_POLICIES + "/#account-selection";
  public static final String OFFLINE_POLICY_CREDIT = OFFLINE_POLICIES + "/#offline-policies";
  public static final String OFFLINE_POLICY_EXTDIR = OFFLINE_POLICIES + "/#offline-policies";
  public static final String PRINTER_MGMT_COLOR_DETECTION = "applicationserver/printer-color-detection";
  public static final String PRINTER_MGMT_SNMP_V3_SETUP = "applicationserver/printer-switch-to-snmpv3";
  public static final String PRINTER_MGMT_HARDWARE_CHECK = "applicationserver/printer-hwcheck";
  public static final String PRINTER_MGMT_HARDWARE_CHECK_WHY_DIFF = "applicationserver/printer-hwcheck";
  public static final String PRINTER_MGMT_LOAD_BALANCING = "applicationserver/find-me-printing-and-load-balancing";
  public static final String PRINTER_MGMT_RENAMING = "applicationserver/printer-renaming";
  public static final String PRINTER_MGMT_FAIL_VQ =
      "applicationserver/printer-fail-mode/#failure-mode-settings-on-virtual-queues";
  public static final String PRINTER_CONVERT_BLOCK_JOBS = "applicationserver/printer-filters";
  public static final String PRINTER_ADVANCE_PRINT_SCRIPTING = "common/script";
  public static final String DEVICE_ADVANCE_PRINT_SCRIPTING = "common/script-device";
  public static final String SCHEDULED_REPORTS = "applicationserver/reports-scheduling";
  public static final String ADVANCED_REPORTS = "applicationserver/reports-advanced";
  public static final String SERVER_ADDRESS = "common/server-address";
  public static final String SHARED_ACCOUNT_IMPORT = "applicationserver/account-import-update";
  public static final String SHARED_ACCOUNT_SYNC = "applicationserver/account-sync";
  public static final String SITE_SERVER = "common/site-server";
  public static final String SYSTEM_BACKUPS = "common/sys-backups";
  public static final String USER_DB_LOOKUP =
      "applicationserver/user-card-id/#looking-up-card-numbers-in-an-external-database";
  public static final String USER_GROUP_SYNC_USER_MGMT = "common/sys-user-group-sync-on-demand-user";
  public static final String USER_GROUP_SYNC_LDAP = "common/sys-user-group-sync-ldap";
  public static final String USER_GROUP_SYNC_CARD_ID_LDAP =
      USER_GROUP_SYNC_LDAP + "/#add-cardidentity-numbers";
  public static final String USER_GROUP_SYNC_CARD_ID_WIN_AD =
      "common/sys-user-group-sync-active-directory/#import-the-cardidentity-number-from-active-directory";
  public static final String USER_GROUP_SYNC_CARD_ID_GSUITE_LDAP = "common/sys-user-group-sync-gcd";
  public static final String USER_GROUP_SYNC_CARD_ID_AZURE_AD = "common/sys-user-group-sync-azure";
  public static final String USER_GROUP_SYNC_CARD_ID_REGEX = "common/sys-user-group-sync";
  public static final String USER_GROUP_SYNC_SECONDARY = "common/sys-user-group-sync";
  /**
   * Constants that begin with KB_ are short page names with no section folder, like the names used
   * with buildKnowledgeBaseLink; nothing in this class enforces which builder each constant goes
   * to.
   */
  public static final String KB_USER_GROUP_SYNC_UPN_AZURE_AD = "UsingUPNswithAzureADSync";
  public static final String USER_GROUP_SYNC_STANDARD_AZURE = "common/sys-user-group-sync-azure-standard-azure";
  public static final String USER_IMPORT = "applicationserver/user-import-update";
  public static final String WEB_PRINT = "applicationserver/mobile-print";
  public static final String WEB_PRINT_SETUP = "applicationserver/mobile-print";
  public static final String CUSTOM_PRINTER_FIELDS = "applicationserver/printer-custom-fields";
  public static final String DEVICE_OPTIONS = "applicationserver/device-options";
  public static final String PRINTER_MGMT_WATERMARKING = "applicationserver/printer-watermarking";
  public static final String PRINTER_MGMT_WATERMARKING_TROUBLESHOOT =
      "applicationserver/printer-watermarking/#troubleshooting";
  public static final String PRINTER_MGMT_WATERMARKING_SUB_VARIABLES =
      "applicationserver/printer-watermarking/#substitution-variablesmacros";
  public static final String OFFICE_DEPARTMENT_HISTORY = "applicationserver/user-office-department-history";
  public static final String BATCH_INTERNAL_USER_IMPORT_AND_UPDATE =
      "applicationserver/user-guest-internal/#batch-internal-user-import-and-update";
  public static final String SYS_MGMT_PRIVACY_ANONYMIZE_JOBS = "common/sys-privacy";
  public static final String SYS_MGMT_PRIVACY_LOG_DOC_NAMES = "common/sys-privacy";
  public static final String USER_WEB_CUSTOM_NAV_LINKS = "common/customize-user-web-pages";
  public static final String WEB_CASHIER_ITEMS = "webcashier/setup";
  public static final String WEB_CASHIER_CONFIG = "webcashier/configure";
  public static final String USERNAME_ALIASING = "applicationserver/user-username-aliasing";
  public static final String EMAIL_TO_PRINT_GUEST = "applicationserver/user-guest-anonymous";
  public static final String APPENDIX_SSL_KEY = "common/tools-ssl-key-generation";
  public static final String PRINT_SCRIPTING_HELP = "common/script";
  public static final String DEVICE_SCRIPTING_HELP = "common/script-device";
  public static final String SYSTEM_HEALTH_API = "common/tools-monitor-system-health-api";
  public static final String SYSTEM_HEALTH_API_REFERENCE = "common/tools-monitor-system-health-api-reference";
  public static final String MOBILITY_PRINT = "applicationserver/mobile-mobility-print";
  public static final String HSTS = "common/sys-security-options-enforce-https";
  public static final String CUSTOMIZE_CLIENT_UI = "common/customize-user-client";
  public static final String LOOK_AND_FEEL_MORE_INFO = "common/customize";
  public static final String LOOK_AND_FEEL_USER_UI_MORE_INFO = "common/customize-user-web-pages";
  /**
   * The two literals join into one path that ends in ".htm", unlike the extensionless paths around
   * it.
   */
  public static final String JOB_TICKETING_SETUP = "applicationserver" + "/topics/job-ticketing-overview.htm";
  public static final String AZURE_AD = "common/sys-user-group-sync-azure";
  public static final String GSUITE_LDAP = "common/sys-user-group-sync-gcd";
  public static final String GSUITE_LDAP_GROUPS = "common/sys-user-group-sync-gcd-groups";
  /**
   * Adds a section fragment to the same page as GSUITE_LDAP, so this link opens partway down that
   * page.
   */
  public static final String GOOGLE_SSO = "common/sys-user-group-sync-gcd/#optional-set-up-google-single-sign-on-for-admin-and-user-web-interfaces";
  public static final String KB_GOOGLE_SSO = "Main/configuring-google-single-sign-on-sso";
  public static final String ACCOUNT_SELECTION_POPUP = "applicationserver/account-popups";
  public static final String CUSTOM_REPORTS = "applicationserver/reports-custom";
  public static final String DATA_INTEGRATIONS = "applicationserver/configure-data-integrations";
  public static final String INTEGRATED_SCANNING_OVERVIEW = "applicationserver/device-mf-scanning-integration-overview";
  /**
   * The fragment here follows "#" with no "/" in front of it, unlike the "/#" form used by most
   * manual constants.
   */
  public static final String KB_SUPPORTED_FAX_PROVIDERS_AND_MFDs =
      "Getting-started-with-scan-to-fax#supported-fax-providers-and-mfds";
  public static final String KB_BATCH_USER_IMPORT_UPDATE_EXAMPLES = "BatchUserImportUpdateExamples";
  public static final String USER_NAME = "applicationserver/user-add-update-aliases";
  /**
   * An alias: this name stays equal to OFFICE_DEPARTMENT_HISTORY.
   */
  public static final String USER_OFFICE_DEPARTMENT = OFFICE_DEPARTMENT_HISTORY;
  public static final String USER_CARD_ID = "applicationserver/user-card-id";
  public static final String USER_GROUPS = "applicationserver/user-groups";
  public static final String ENVIRONMENTAL_IMPACT = "common/sys-environmental-impact";
  public static final String ACCOUNT_LIST = "applicationserver/account";
  public static final String ACCOUNT_ADVANCED_OPTIONS = "applicationserver/account-cost-multiplier";
  public static final String ACCOUNT_QUOTA_SCHEDULING = "applicationserver/account-quota-scheduling";
  public static final String ACCOUNT_CONTROL_ACCESS =
      "applicationserver/account-security/#account-security-using-network-group-membership";
  public static final String BULK_ACCOUNT_OPERATIONS = "applicationserver/account-bulk-ops";
  public static final String KB_ALLOW_OTHERS_TO_RELEASE = "DesignatedPrintReleaseConfiguration";
  public static final String KB_UNAUTHENTICATED_PRINTING = "UnauthenticatedPrinting";
  public static final String KB_ADVANCED_CLIENT = "AdvancedClient";
  public static final String PRINTER_COST_ADJUSTMENT = "applicationserver/printer-charge-rates";
  public static final String PRINTER_GROUPS = "applicationserver/printer-printer-groups";
  public static final String PRINTER_FAILURE_MODE = "applicationserver/printer-fail-mode";
  public static final String PRINTER_CHARGING = "applicationserver/printer-diff-charging";
  public static final String PRINTER_NOTIFICATIONS = "common/sys-notifications-configure";
  public static final String PRINTER_REFUNDS = "applicationserver/printer-refund-print-jobs";
  public static final String PRINT_RELEASE = "applicationserver/device-mf-copier-integration-release-print-release";
  public static final String FIND_ME_PRINTING = "applicationserver/device-mf-copier-integration-release-find-me";
  public static final String REPORTS = "applicationserver/reports";
  public static final String KB_REPORTS_FAQS = "ReportsFAQS";
  public static final String CARDS = "applicationserver/cards";
  public static final String USER_FEATURES = "clienttool/user-services";
  public static final String ACCOUNT_OPTIONS = "applicationserver/account-advanced";
  public static final String RELEASE_STATION = "releasestation/rs";
  public static final String WEB_CASHIER = "webcashier/wc";
  /**
   * SYSTEM_NOTIFICATIONS, CARD_NOTIFICATIONS and TEST_NOTIFICATIONS each add a different section
   * fragment to PRINTER_NOTIFICATIONS.
   */
  public static final String SYSTEM_NOTIFICATIONS =
      PRINTER_NOTIFICATIONS + "/#system-notifications-for-administrators";
  public static final String CARD_NOTIFICATIONS =
      PRINTER_NOTIFICATIONS + "/#card-association-user-notification";
  public static final String TEST_NOTIFICATIONS = PRINTER_NOTIFICATIONS + "/#testing-notification-methods";
  public static final String USER_GROUP_SYNC = "common/sys-user-group-sync";
  public static final String ADMIN_RIGHTS = "common/sys-admin-access";
  public static final String KB_DIAGNOSTICS = "HowToCollectApplicationServerDebugLogs";
  public static final String KB_SECURITY = "SecureYourPaperCutServer";
  public static final String CONFIG_EDITOR = "common/sys-config-editor";
  public static final String JOB_LOGS = "common/sys-logging/#job-logs";
  public static final String APPLICATION_LOGS = "common/sys-logging/#application-logs";
  public static final String AUDIT_LOGS = "common/sys-logging/#audit-logs";
  public static final String SECURITY_SECURE_CONFIGURATION = "applicationserver/security/secure-configuration";
  public static final String EULA_URL = "common/license-mfaas";
  public static final String KB_LEARN_MORE_ABOUT_SUBSCRIPTIONS = "Main/important-points-to-know-about-papercut-mf-version-24";
  /**
   * Here the "#" follows the page name with no "/", so the resulting link has a different form
   * from the "/#" constants.
   */
  public static final String REGEX_ADVANCED_SCANNING = "applicationserver/device-mf-scanning-advanced#create-a-text-field";
  public static final String KB_DEVICES_END_OF_LIFE_POLICY = "Main/DevicesEndOfLifePolicy";
  public static final String DISABLE_USER_PRINTING = "applicationserver/user-disable-user-printing";
  public static final String KB_PAPERCUT_UNIFIED_AUTHENTICATION = "common/enable-unified-authentication";
  public static final String KB_PAPERCUT_GOOGLE_SINGLE_SIGN_ON = "common/sso-authentication#about-saml-2.0-Single-Sign-on";

  /**
   * Returns a path to append to the manual base URL; null or empty means there is no manual page,
   * and getManualLink then tries the knowledge base.
   */
  public abstract String getManualPage();

  /**
   * Returns a page name to append to the knowledge-base base URL; it is used only when
   * getManualPage returns null or empty.
   */
  public abstract String getKnowledgeBasePage();

  /**
   * Each abstract getter may be called twice, once to test it and once to build the link, so an
   * implementation should return the same value both times. Null and "" are treated as missing,
   * but a string of spaces is not. If both are missing the result is "".
   */
  public String getManualLink() {
    if (!Strings.isNullOrEmpty(getManualPage())) {
      return buildManualLink(getManualPage());
    } else if (!Strings.isNullOrEmpty(getKnowledgeBasePage())) {
      return buildKnowledgeBaseLink(getKnowledgeBasePage());
    } else {
      return "";
    }
  }

  /**
   * Builds the link by plain concatenation of the manual base URL and the page. For example, with
   * base B, REPORTS gives B + "applicationserver/reports". A null page is appended as the text
   * "null".
   */
  public static String buildManualLink(String manualPage) {
    return getApplicationInfo().getSupportManualURL() + manualPage;
  }

  /**
   * Works like buildManualLink but uses the knowledge-base base URL, so KB_REPORTS_FAQS gives that
   * base + "ReportsFAQS".
   */
  public static String buildKnowledgeBaseLink(String knowledgeBaseLink) {
    return getApplicationInfo().getKnowledgeBaseURL() + knowledgeBaseLink;
  }

  private static ApplicationInfo getApplicationInfo() {
    return ApplicationInfo.getInstance();
  }

  /**
   * Always returns the fixed path "/".
   */
  public static String getIndex() {
    return "/";
  }

  /**
   * documentPath must already be a full link, as made by buildManualLink or
   * buildKnowledgeBaseLink. Otherwise validate throws before any HTML is built.
   */
  public static String buildHtmlElement(final String documentPath, final String text) {
    validate(documentPath);
    // Only the link text is HTML-escaped, so a text of "A & B" appears as "A &amp; B".
    // documentPath goes into the single-quoted href as given, after the prefix check.
    return String.format("<a href='%s' target='_blank' class='help'>%s</a>",
        documentPath, StringEscapeUtils.escapeHtml(text));
  }

  /**
   * Passes if path starts with either base URL, ignoring case, and findAny stops at the first
   * match. For example, B + "common/sso" passes, but the bare "common/sso" matches neither base
   * and throws IllegalArgumentException. A null path fails unless a base URL is also null.
   */
  private static void validate(final String path) {
    Stream.of(ApplicationInfo.getInstance().getKnowledgeBaseURL(),
        ApplicationInfo.getInstance().getSupportManualURL())
        .filter(validUrlPrefix -> StringUtils.startsWithIgnoreCase(path, validUrlPrefix))
        .findAny().orElseThrow(() -> new IllegalArgumentException("Invalid document path"));
  }
}
