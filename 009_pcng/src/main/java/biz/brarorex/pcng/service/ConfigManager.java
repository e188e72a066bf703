package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.ConfigProperty;

import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * <p>
 * The ConfigManager manages all system configuration.
 * </p>
 * 
 */
public interface ConfigManager {

	/**
	 * Max length of the value of any configuration property. Properties longer
	 * than this length are assumed to be files and will hence be stored and
	 * accessed as files.
	 */
	public static final int MAX_LENGTH = 1000;

	/**
	 * Like every field in an interface, this key is implicitly public, static and final even
	 * without those modifiers. Any getter that takes a default writes that default into the store
	 * when the key is unset. The first caller's default therefore persists, and a later caller
	 * passing a different default gets the stored value instead.
	 */
	static final String ACCOUNT_GLOBAL_OVERDRAFT = "account.global-overdraft";

	/**
	 * If this is kept as a long, getLong yields 0 when the key is unset. Readers must treat 0 as
	 * "never recorded" rather than as a real time.
	 */
	static final String ACCOUNT_LAST_MODIFIED_TIME = "account.last-modified-time";

	static final String ACCOUNT_PIN_IS_VISIBLE = "account.pin-is-visible";

	static final String ACCOUNT_PIN_SEARCH_ALLOW_SUB_PIN_MATCH = "account.pin-search.allow-sub-pin-match";

	static final String ACCOUNT_SECURITY_APPLIES_TO = "account.security.applies-to";

	static final String ACCOUNT_SYNC_INTERVAL = "account.sync.interval";

	static final String ACCOUNT_SYNC_SOURCE_TYPE = "account.sync.source-type";

	static final String ACCOUNT_SYNC_PATH = "account.sync.path";

	static final String ACCOUNT_SYNC_IMPORT_SUBDIRECTORIES = "account.sync.import-subdirectories";

	/**
	 * The key text puts the words in the order "modules-enabled". Lookups go by this string, not
	 * by the constant's name.
	 */
	static final String APPLICATION_ENABLED_MODULES = "application.modules-enabled";

	static final String ARCHIVING_BUILT_IN_ADMIN_DEFAULT_PRINT_LOGS_VIEW = "archiving.built-in-admin-default-print-logs-view";

	/**
	 * When read with getBoolean(key), an unset key yields false and the case of the value is
	 * ignored, so "TRUE" and "true" both enable it.
	 */
	static final String ARCHIVING_ENABLED = "archiving.enabled";

	static final String ARCHIVING_IMAGES_CREATOR_INTERACTIVE_MAX_CONCURRENT = "archiving.images.creator.interactive.max-concurrent";

	static final String ARCHIVING_IMAGES_CREATOR_NON_INTERACTIVE_MAX_CONCURRENT = "archiving.images.creator.non-interactive.max-concurrent";

	static final String ARCHIVING_IMAGES_CREATOR_TIMEOUT_BASE_SECS = "archiving.images.creator.timeout.base-secs";

	static final String ARCHIVING_IMAGES_CREATOR_TIMEOUT_PER_PAGE_SECS = "archiving.images.creator.timeout.per-page-secs";

	static final String ARCHIVING_IMAGES_CREATOR_TIMEOUT_PER_MB_SECS = "archiving.images.creator.timeout.per-mb-secs";

	/**
	 * The key text is "pages-to-initially-image", so search stored data by that string rather than
	 * by the constant's wording.
	 */
	static final String ARCHIVING_IMAGES_CREATOR_PAGES_TO_PREIMAGE = "archiving.images.creator.pages-to-initially-image";

	static final String ARCHIVING_IMAGES_VIEWER_MAX_PAGES = "archiving.images.viewer.max-pages";

	static final String ARCHIVING_IMAGES_FULL_SIZE_HEIGHT_PX = "archiving.images.full-size.height-px";

	static final String ARCHIVING_IMAGES_FULL_SIZE_WIDTH_PX = "archiving.images.full-size.width-px";

	static final String ARCHIVING_MIN_FREE_SPACE_MB = "archiving.min-free-space-mb";

	static final String ARCHIVING_KEEP_FILES_FOR_DAYS = "archiving.keep-files-for-days";

	static final String ARCHIVING_PATH = "archiving.path";

	static final String AUTH_SOURCE_CUSTOM_PROGRAM = "auth.source.custom-program";

	static final String AUTH_SOURCE_CONF_ARG = "auth.source.config-arg";

	static final String AUTH_SOURCE_ENV_VARS = "auth.source.env-vars";

	static final String AUTH_ADMIN_GROUPS = "auth.admin-groups";

	static final String AUTH_ADMIN_USERS = "auth.admin-users";

	static final String AUTH_ADMIN_ALLOWED_ADDRESSES = "auth.admin.allowed-addresses";

	static final String AUTH_PROVIDERS_ALLOWED_ADDRESSES = "auth.providers.allowed-addresses";

	static final String AUTH_NET_PROVIDER_ALLOWED_ADDRESSES = "auth.net-provider.allowed-addresses";

	static final String AUTH_WEBSERVICES_ALLOWED_ADDRESSES = "auth.webservices.allowed-addresses";

	static final String AUTH_ACCOUNT_API_ENABLED = "auth.account-api.enabled";

	static final String AUTH_ACCOUNT_API_ALLOWED_ADDRESSES = "auth.account-api.allowed-addresses";

	/**
	 * This token is held as an ordinary property, so getProperties returns it along with every
	 * other key.
	 */
	static final String AUTH_WEBSERVICES_AUTH_TOKEN = "auth.webservices.auth-token";

	static final String AUTH_CLIENTS_ALLOWED_ADDRESSES = "auth.clients.allowed-addresses";

	static final String AUTH_RELEASE_STATION_ALLOWED_ADDRESSES = "auth.release-station.allowed-addresses";

	static final String AUTH_WEB_LOGIN_CARD_ID_ENABLE = "auth.web-login.card-id.enable";

	static final String AUTH_WEB_LOGIN_CARD_ID_PIN_REQUIRED = "auth.web-login.card-id.pin-required";

	/**
	 * Also stored as regular expression text and returned uncompiled by getString.
	 */
	static final String AUTH_WEB_LOGIN_CARD_ID_CARD_REGEX = "auth.web-login.card-id.card-regex";

	static final String AUTH_WEB_LOGIN_CARD_ID_END_USER_LOGIN_ONLY = "auth.web-login.card-id.end-user-login-only";

	/**
	 * The trailing dot is part of the prefix. A key is formed by appending a suffix, so "user"
	 * gives "auth.web-login.start-page-override.user", as in the constant below.
	 */
	static final String AUTH_WEB_LOGIN_START_PAGE_OVERRIDE_PREFIX = "auth.web-login.start-page-override.";

	/**
	 * Resolves to "auth.web-login.start-page-override.user".
	 */
	static final String AUTH_WEB_LOGIN_START_PAGE_OVERRIDE_USER = AUTH_WEB_LOGIN_START_PAGE_OVERRIDE_PREFIX + "user";

	static final String AUTH_WEB_LOGIN_SSO_HEADER = "auth.web-login.sso-header";

	static final String AUTH_WEB_LOGIN_SSO_LOGOUT_URL = "auth.web-login.sso-logout-url";

	static final String AUTH_WEB_LOGIN_SSO_IP_WHITELIST = "auth.web-login.sso-ip-whitelist";

	static final String BACKUP_DAYS_TO_KEEP = "backup.days-to-keep";

	static final String BACKUP_ENABLE_AUTOMATIC_BACKUPS = "backup.enable-automatic-backups";

	static final String CENTRAL_REPORTS_DATA_TIMEOUT_SECS = "central-reports.data-timeout-secs";

	static final String CENTRAL_REPORTS_TESTING = "central-reports.testing";

	/**
	 * This prefix and every key built from it by concatenation are compile-time constants, so
	 * their values are inlined into calling classes. After changing one, recompile every caller,
	 * or classes compiled earlier keep using the old key text.
	 */
	static final String CLIENT_PREFIX = "client.";

	static final String CLIENT_ALLOW_MATCH_ON_USER_ONLY = CLIENT_PREFIX + "allow-match-on-user-only";

	static final String CLIENT_ALLOW_MATCH_ON_MACHINE_OR_IP_ONLY = CLIENT_PREFIX + "allow-match-on-machine-or-ip-only";

	/**
	 * Split over two lines only for length. The key is
	 * "client.allow-match-on-truncated-netbios-machine".
	 */
	static final String CLIENT_ALLOW_MATCH_ON_TRUNCATED_NETBIOS_MACHINE = CLIENT_PREFIX
	        + "allow-match-on-truncated-netbios-machine";

	static final String CLIENT_ALLOW_MATCH_ON_MACHINE = CLIENT_PREFIX + "allow-match-on-machine";

	/**
	 * The value is in minutes, as with every key ending in -mins; the _SECS, _MB, _DAYS and _PX
	 * endings likewise fix the unit. Passing 30 seconds' worth as 30 to a -mins key gives 1800
	 * seconds, off by a factor of 60.
	 */
	static final String CLIENT_SESSION_EXPIRY_MINS = CLIENT_PREFIX + "session-expiry-mins";

	static final String CLIENT_USE_IP_REPORTED_BY_CLIENT = CLIENT_PREFIX + "use-ip-reported-by-client";

	static final String CLIENT_PRINT_JOB_TIMEOUT_MINS = CLIENT_PREFIX + "print-job-timeout-mins";

	static final String CLIENT_PENDING_ACTIONS_TIMEOUT_MARGIN_SECS = CLIENT_PREFIX + "pending-actions-timeout-margin-secs";

	/**
	 * Built on CLIENT_PREFIX, this gives "client.config.", so every key under it also starts with
	 * "client.". A getPropertiesWithPrefix("client.") call returns these client.config.* entries
	 * along with the direct client.* ones.
	 */
	static final String CLIENT_CONF_PREFIX = CLIENT_PREFIX + "config.";

	/**
	 * Resolves to "client.config.auth.ttl-default-minutes".
	 */
	static final String CLIENT_CONF_AUTH_TTL_DEFAULT_MIN = CLIENT_CONF_PREFIX + "auth.ttl-default-minutes";

	static final String CLIENT_CONF_AUTH_TTL_VALUES = CLIENT_CONF_PREFIX + "auth.ttl-values";

	static final String CLIENT_CONF_AUTH_POPUP_ON_STARTUP_IF_UNAUTHENTICATED = CLIENT_CONF_PREFIX + "auth.popup-on-startup-if-unauthenticated";

	static final String CLIENT_CONF_LINK_TEXT = CLIENT_CONF_PREFIX + "link-text";

	static final String CLIENT_CONF_LINK_URL = CLIENT_CONF_PREFIX + "link-url";

	static final String CLIENT_CONF_SHOW_LINK = CLIENT_CONF_PREFIX + "show-link";

	static final String CLIENT_CONF_SHOW_DETAILS_LINK = CLIENT_CONF_PREFIX + "show-details-link";

	static final String CLIENT_CONF_SHOW_DOCUMENT_COST = CLIENT_CONF_PREFIX + "show-document-cost";

	static final String CLIENT_CONF_USE_SSL_IN_BROWSER = CLIENT_CONF_PREFIX + "use-ssl";

	static final String CLIENT_CONF_BALANCE_REFRESH_MINS = CLIENT_CONF_PREFIX + "balance-refresh-mins";

	static final String CLIENT_CONF_RECENT_ACCOUNTS_TO_REMEMBER = CLIENT_CONF_PREFIX + "recent-accounts-to-remember";

	static final String CLIENT_CONF_START_MINIMIZED = CLIENT_CONF_PREFIX + "minimize-balance-window-on-startup";

	static final String CLIENT_CONF_SHOW_BALANCE = CLIENT_CONF_PREFIX + "show-balance";

	static final String DASHBOARD_GADGET_WHATS_NEXT_SHOW = "dashboard.gadget.whats-next.show";

	static final String DASHBOARD_GADGET_CUSTOM_TITLE = "dashboard.gadget.custom.title";

	static final String DASHBOARD_GADGET_PRINTER_STATUS_MAX_PRINTERS = "dashboard.gadget.printer-status.max-printers";

	/**
	 * As with ACCOUNT_LAST_MODIFIED_TIME, an unset value reads back as 0 through getLong.
	 */
	static final String DB_STATS_UPDATE_TIME = "db-stats.last-updated";

	/**
	 * A count read with getInteger cannot exceed the int range. getLong covers larger counts and,
	 * like getInteger, returns 0 when the key is unset.
	 */
	static final String DB_STATS_PRINT_LOG_COUNT = "db-stats.print-log-count";

	static final String DB_STATS_ACCOUNT_TRANS_COUNT = "db-stats.account-trans-count";

	static final String DB_STATS_NET_LOG_COUNT = "db-stats.net-log-count";

	/**
	 * When read with getInteger(key), an unset key gives 0. That is indistinguishable from a
	 * stored 0, so whatever reads these day counts has to give 0 a single meaning.
	 */
	static final String DELETE_ACCOUNT_TXN_LOG_DAYS = "delete.acct-txn-log.days";

	static final String DELETE_APP_LOG_DAYS = "delete.app-log.days";

	static final String DELETE_PRINT_LOG_DAYS = "delete.print-log.days";

	static final String DELETE_NET_LOG_DAYS = "delete.net-log.days";

	/**
	 * The key is "demo.enabled". The NODEFAULT_ part of the constant's name does not appear in the
	 * stored key.
	 */
	static final String NODEFAULT_DEMO_ENABLED = "demo.enabled";

	static final String DISPLAY_COST_SETTING_DECIMALS = "display.cost-setting-decimals";

	static final String DISPLAY_DEFAULT_LOG_DAYS_TO_DISPLAY = "display.default-log-days-to-display";

	static final String DISPLAY_CREDIT_DECIMALS = "display.credit-decimals";

	static final String DISPLAY_JOB_SHOW_JOB_ID = "display.job.show-job-id";

	/**
	 * The MAX_LENGTH rule applies: instructions longer than 1000 characters go through
	 * setLongString and getLongString.
	 */
	static final String DISPLAY_LOGIN_INSTRUCTIONS = "display.login-instructions";

	static final String DISPLAY_RECORDS_PER_PAGE = "display.records-per-page";

	static final String DISPLAY_RECENT_PRINTER_GROUPS = "display.recent-printer-groups";

	static final String DISPLAY_SHOW_CURRENCY_SIGN = "display.show-currency-sign";

	/**
	 * This key lives under "display." like its neighbours. It is also a character-for-character
	 * prefix of the -start key below, so a prefix match on it returns both.
	 */
	static final String CUSTOM_CURRENCY_SIGN = "display.custom-currency-sign";

	static final String DISPLAY_CUSTOM_CURRENCY_SIGN_START = "display.custom-currency-sign-start";

	static final String PRINTER_SNMP_ENABLED = "printer.snmp.enabled";

	static final String PRINTER_CUSTOM_FIELDS_ENABLE = "printer.custom-fields.enable";

	/**
	 * Slots 1 to 6 share the base "printer.custom-field-name." followed by a 1-based index. A loop
	 * building these keys must start at 1, not 0.
	 */
	static final String PRINTER_CUSTOM_FIELD_NAME1 = "printer.custom-field-name.1";

	static final String PRINTER_CUSTOM_FIELD_NAME2 = "printer.custom-field-name.2";

	static final String PRINTER_CUSTOM_FIELD_NAME3 = "printer.custom-field-name.3";

	static final String PRINTER_CUSTOM_FIELD_NAME4 = "printer.custom-field-name.4";

	static final String PRINTER_CUSTOM_FIELD_NAME5 = "printer.custom-field-name.5";

	static final String PRINTER_CUSTOM_FIELD_NAME6 = "printer.custom-field-name.6";

	static final String ENVIRONMENT_SHEETS_PER_TREE = "environment.sheets-per-tree";

	static final String ENVIRONMENT_CO2_GRAMS_PER_SHEET = "environment.co2-grams-per-sheet";

	static final String ENVIRONMENT_WH_PER_SHEET = "environment.watt-hours-per-sheet";

	static final String EXT_ACCT_PROV_CLASS_NAME = "ext.acct-prov.class-name";

	/**
	 * Ends with a dot. Each account provider property is stored under this prefix plus its own
	 * name; for example "timeout" would give "ext.acct-prov.props.timeout". A
	 * getPropertiesWithPrefix call with this string returns them all.
	 */
	static final String EXT_ACCT_PROV_PROPERTIES_PREFIX = "ext.acct-prov.props.";

	static final String EXT_ACCT_PROV_USER_ACCOUNT_TYPE = "ext.acct-prov.user-account-type";

	static final String EXT_DEVICE_ALLOW_SELECT_ACCOUNT_FROM_LIST = "ext-device.allow-select-account-from-list";

	/**
	 * The DEPRECATED_ part of the name is not in the key. The stored string is
	 * "ext-device.auth.allow-id-with-keypad".
	 */
	static final String DEPRECATED_EXT_DEVICE_AUTH_ALLOW_ID_WITH_KEYPAD = "ext-device.auth.allow-id-with-keypad";

	static final String DEPRECATED_EXT_DEVICE_AUTO_LOGIN_USERNAME = "ext-device.auto-login.username";

	/**
	 * Holds a regular expression as text. getString returns it uncompiled, so a malformed pattern
	 * shows up only where it is compiled.
	 */
	static final String EXT_DEVICE_CARD_NO_REGEX = "ext-device.card-no-regex";

	static final String EXT_DEVICE_CARD_NO_CONVERTER = "ext-device.card-no-converter";

	static final String EXT_DEVICE_CARD_NO_REGEX_APPLIES_TO_ASSOCIATION = "ext-device.card-no-regex.applies-to-association";

	static final String EXT_DEVICE_CARD_NO_REGEX_APPLIES_TO_REGISTRATION = "ext-device.card-no-regex.applies-to-registration";

	static final String DEPRECATED_EXT_DEVICE_CARD_PIN_ENABLED = "ext-device.card-pin.enabled";

	static final String EXT_DEVICE_CARD_SELF_ASSOC_DEFAULT_ON = "ext-device.card-self-association.default-on";

	static final String EXT_DEVICE_CARD_SELF_ASSOC_USE_SECONDARY_CARD_NUMBER = "ext-device.card-self-association.use-secondary-card-number";

	static final String EXT_DEVICE_DEDUCT_ESCROW = "ext-device.deduct-escrow";

	static final String EXT_DEVICE_INTEGRATION_ENABLED = "ext-device.integration-enabled";

	static final String EXT_DEVICE_MAX_ESCROW = "ext-device.max-escrow";

	/**
	 * As with the demo key, NODEFAULT_ is only in the constant's name. The stored key is
	 * "ext-device.xerox-jba.allow-net-card-reader".
	 */
	static final String NODEFAULT_EXT_DEVICE_XEROX_JBA_ALLOW_NET_CARD_READER = "ext-device.xerox-jba.allow-net-card-reader";

	/**
	 * Custom HTTP header to use with communications to Xerox devices.
	 */
	static final String NODEFAULT_EXT_DEVICE_XEROX_CUSTOM_HTTP_HEADER = "ext-device.xerox.custom-http-header";
	/**
	 * 
	 * IP or hostname of external device server.
	 */
	static final String NODEFAULT_EXT_DEVICE_VCC_LOCAL_IP = "ext-device.vcc.local-ip-address";

	/**
	 * Listening port used for socket communication with Toshiba devices over
	 * SSL
	 */
	static final String EXT_DEVICE_TOSHIBA_LDAPS_PORT = "ext-device.toshiba.ldaps-port";

	/**
	 * User hook script called after local user account created. For example,
	 * after self-registration and auto-account creation.
	 */
	static final String HOOK_CREATE_NEW_USER_POST = "hook.create-new-user.post";

	static final String INTERNAL_USERS_ENABLE = "internal-users.enable";

	static final String INTERNAL_USERS_AUTO_GEN_CARD_ID_NUM_LENGTH = "internal-users.auto-gen-card-id-num-length";

	static final String INTERNAL_USERS_PREFIX_FOR_USERNAMES = "internal-users.prefix-for-usernames";

	static final String INTERNAL_USERS_USERNAMES_COUNTER = "internal-users.username-counter";

	static final String INTERNAL_USERS_SELF_REGISTRATION_ADVERTISE_LINKS = "internal-users.self-registration.advertise-links";

	static final String INTERNAL_USERS_SELF_REGISTRATION_AUTO_ASSIGN_ID = "internal-users.self-registration.auto-assign-id";

	static final String INTERNAL_USERS_SELF_REGISTRATION_AUTO_ASSIGN_PIN = "internal-users.self-registration.auto-assign-pin";

	static final String INTERNAL_USERS_SELF_REGISTRATION_EMAIL_REQUIRED = "internal-users.self-registration.email-required";

	static final String INTERNAL_USERS_SELF_REGISTRATION_ENABLE = "internal-users.self-registration.enable";

	static final String INTERNAL_USERS_SELF_REGISTRATION_INSTRUCTIONS = "internal-users.self-registration.instructions";

	static final String INTERNAL_USERS_SELF_REGISTRATION_LINK_TEXT = "internal-users.self-registration.link-text";

	static final String INTERNAL_USERS_SELF_REGISTRATION_MIN_PASSWORD_LENGTH = "internal-users.self-registration.min-password-length";

	static final String INTERNAL_USERS_SELF_REGISTRATION_MIN_USER_ID_LENGTH = "internal-users.self-registration.min-user-id-length";

	static final String INTERNAL_USERS_USER_CAN_CHANGE_PASSWORD = "internal-users.user-can-change-password";

	static final String INTERNAL_USERS_CONFIRMATION_EMAIL_ENABLE = "internal-users.confirmation-email.enable";

	/**
	 * Text over MAX_LENGTH (1000 characters) must be saved with setLongString and read with
	 * getLongString; setString is for shorter values. A 1200-character template is therefore a
	 * long string.
	 */
	static final String INTERNAL_USERS_CONFIRMATION_MSG_TEMPLATE = "internal-users.confirmation-email.template";

	/**
	 * Comma delimited list of language codes (ISO 639-1) representing the
	 * languages currently available in the application.
	 */
	static final String LANGUAGE_AVAILABLE = "language.available";

	/**
	 * Comma delimited list of additional language codes (ISO 639-1)
	 * representing supplementary languages that are available but not
	 * officially supported or available in the application.
	 */
	static final String LANGUAGE_ADDITIONAL = "language.additional";

	/**
	 * LDAP configuration properties.
	 */
	static final String LDAP_HOST = "ldap.host";

	static final String LDAP_PORT = "ldap.port";

	static final String LDAP_USE_SSL = "ldap.use-ssl";

	static final String LDAP_DEREFERENCE_ALIASES = "ldap.dereference-aliases";

	static final String LDAP_FOLLOW_REFERRALS = "ldap.follow-referrals";

	static final String LDAP_AUTHENTICATE_DUPLICATE_USERS = "ldap.authenticate-duplicate-users";

	static final String LDAP_BASE_DN = "ldap.base-dn";

	static final String LDAP_ADMIN_DN = "ldap.admin-dn";

	/**
	 * This password is held as an ordinary property and appears in getProperties output like any
	 * other value.
	 */
	static final String LDAP_ADMIN_PASSWORD = "ldap.admin-password";

	/**
	 * LDAP Schema
	 */
	static final String LDAP_SCHEMA_TYPE = "ldap.schema.type";

	static final String LDAP_SCHEMA_USER_NAME_FIELD = "ldap.schema.user-name-field";

	static final String LDAP_SCHEMA_USER_FULL_NAME_FIELD = "ldap.schema.user-full-name-field";

	static final String LDAP_SCHEMA_USER_EMAIL_FIELD = "ldap.schema.user-email-field";

	static final String LDAP_SCHEMA_USER_CARD_ID_FIELD = "ldap.schema.user-card-id-field";

	static final String LDAP_SCHEMA_USER_OFFICE_FIELD = "ldap.schema.user-office-field";

	static final String LDAP_SCHEMA_USER_DEPARTMENT_FIELD = "ldap.schema.user-department-field";

	static final String LDAP_SCHEMA_USER_NAME_SEARCH = "ldap.schema.user-name-search";

	static final String LDAP_SCHEMA_GROUP_NAME_FIELD = "ldap.schema.group-name-field";

	static final String LDAP_SCHEMA_GROUP_MEMBER_FIELD = "ldap.schema.group-member-field";

	static final String LDAP_SCHEMA_GROUP_SEARCH = "ldap.schema.group-search";

	static final String LDAP_SCHEMA_POSIX_GROUPS = "ldap.schema.posix-groups";

	static final String LDAP_MAX_BATCH_SIZE = "ldap.max-batch-size";

	/**
	 * The second directory server repeats the first server's suffixes with "ldap.2." in place of
	 * "ldap.". Because "ldap.2." itself begins with "ldap.", a prefix query for "ldap." returns
	 * both servers' settings mixed together.
	 */
	static final String LDAP_2_HOST = "ldap.2.host";

	static final String LDAP_2_PORT = "ldap.2.port";

	static final String LDAP_2_USE_SSL = "ldap.2.use-ssl";

	static final String LDAP_2_DEREFERENCE_ALIASES = "ldap.2.dereference-aliases";

	static final String LDAP_2_FOLLOW_REFERRALS = "ldap.2.follow-referrals";

	static final String LDAP_2_AUTHENTICATE_DUPLICATE_USERS = "ldap.2.authenticate-duplicate-users";

	static final String LDAP_2_BASE_DN = "ldap.2.base-dn";

	static final String LDAP_2_ADMIN_DN = "ldap.2.admin-dn";

	static final String LDAP_2_ADMIN_PASSWORD = "ldap.2.admin-password";

	/**
	 * LDAP2 Schema
	 */
	static final String LDAP_2_SCHEMA_TYPE = "ldap.2.schema.type";

	static final String LDAP_2_SCHEMA_USER_NAME_FIELD = "ldap.2.schema.user-name-field";

	static final String LDAP_2_SCHEMA_USER_FULL_NAME_FIELD = "ldap.2.schema.user-full-name-field";

	static final String LDAP_2_SCHEMA_USER_EMAIL_FIELD = "ldap.2.schema.user-email-field";

	static final String LDAP_2_SCHEMA_USER_CARD_ID_FIELD = "ldap.2.schema.user-card-id-field";

	static final String LDAP_2_SCHEMA_USER_OFFICE_FIELD = "ldap.2.schema.user-office-field";

	static final String LDAP_2_SCHEMA_USER_DEPARTMENT_FIELD = "ldap.2.schema.user-department-field";

	static final String LDAP_2_SCHEMA_USER_NAME_SEARCH = "ldap.2.schema.user-name-search";

	static final String LDAP_2_SCHEMA_GROUP_NAME_FIELD = "ldap.2.schema.group-name-field";

	static final String LDAP_2_SCHEMA_GROUP_MEMBER_FIELD = "ldap.2.schema.group-member-field";

	static final String LDAP_2_SCHEMA_GROUP_SEARCH = "ldap.2.schema.group-search";

	static final String LDAP_2_SCHEMA_POSIX_GROUPS = "ldap.2.schema.posix-groups";

	static final String LDAP_2_MAX_BATCH_SIZE = "ldap.2.max-batch-size";

	/**
	 * Both install-datestamp and warn-datestamp sit under this prefix, so a prefix query on it
	 * returns the two together.
	 */
	static final String LICENSE_PREFIX = "license.";

	static final String LICENSE_INSTALL_DATESTAMP = LICENSE_PREFIX + "install-datestamp";

	static final String LICENSE_WARN_DATESTAMP = LICENSE_PREFIX + "warn-datestamp";

	static final String LOGGING_PRINTLOG_ARCHIVE_DAYS = "logging.print-log.archive-days";

	static final String LOGGING_PRINTLOG_STORE_DOCUMENT_NAME = "logging.print-log.store-document-name";

	static final String MOBILE_RELEASE_SESSION_TIMEOUT_MINS = "mobile-release.session-timeout-mins";
	static final String MOBILE_RELEASE_MAX_POPULAR_PRINTERS = "mobile-release.max-popular-printers";
	static final String MOBILE_RELEASE_MAX_RECENT_PRINTERS = "mobile-release.max-recent-printers";

	static final String MOBILE_RELEASE_ENABLE = "mobile-release.enable";

	static final String MULTI_PERSONAL_ACCT_ENABLE = "multi-personal-accounts.enable";

	static final String WEB_CASHIER_ENABLE = "web-cashier.enable";

	static final String WEB_CASHIER_PURCHASE_INSTRUCTIONS = "web-cashier.purchase-instructions";
	static final String WEB_CASHIER_DEPOSIT_INSTRUCTIONS = "web-cashier.deposit-instructions";

	static final String WEB_CASHIER_DEPOSIT_RECEIPT_HEADER = "web-cashier.deposit-receipt-header";

	static final String WEB_CASHIER_PURCHASE_RECEIPT_HEADER = "web-cashier.purchase-receipt-header";

	static final String WEB_CASHIER_PAYMENT_METHODS = "web-cashier.payment-methods";

	static final String WEB_CASHIER_AUTO_EMAIL_RECEIPT_USERS = "web-cashier.auto-email-receipt-users";

	static final String WEB_CASHIER_RECEIPT_NUMBER = "web-cashier.receipt-number";

	static final String MULTI_PERSONAL_ACCT_DEFINITIONS = "multi-personal-accounts.definitions";

	static final String MULTI_PERSONAL_ACCT_PAYMENT_TOPUP_CARD_TYPE = "multi-personal-accounts.payment-topup-card-account-type";

	static final String MULTI_PERSONAL_ACCT_PAYMENT_GATEWAY_TYPE = "multi-personal-accounts.payment-gateway-account-type";

	/**
	 * The stored key is "multi-personal-accounts.cash-account-type", which is the string to search
	 * for in stored data.
	 */
	static final String MULTI_PERSONAL_ACCT_PAYMENT_OTHER_TYPE = "multi-personal-accounts.cash-account-type";

	static final String NET_COST_PER_MEGABYTE = "net.cost.per-megabyte";

	static final String NET_DISPLAY_COST_PER_GIGABYTE = "net.display-cost-per-gigabyte";

	static final String NET_COST_TIME_INTERVAL_SECONDS = "net.cost.time-interval-seconds";

	static final String NET_COST_PER_TIME_INTERVAL = "net.cost.per-interval";

	static final String NET_COST_CHARGE_FOR_SENT_DATA = "net.cost.charge-for-sent-data";

	static final String NET_COST_CHARGE_FOR_CACHED_DATA = "net.cost.charge-for-cached-data";

	static final String NET_FULL_GROUP_REFRESH_MINS = "net.full-group-refresh-mins";

	static final String NET_PROVIDER_STATUS = "net.provider.status";
	static final String NET_PROVIDER_STATUS_TIME = "net.provider.status-time";

	static final String NET_ALLOW_BALANCES_TO_GO_NEGATIVE = "net.allow-balances-to-go-negative";

	static final String NOTIFY_LOW_BALANCE_LIMIT = "notify.low-balance-limit";

	static final String NOTIFY_SECS_BEFORE_DELETION_HELD_JOB = "notify.secs-before-delete-held-job";

	static final String NOTIFY_WINPOPUP_TO_COMPUTER = "notify.winpopup-to-computer";

	static final String NOTIFY_CUSTOM_PROGRAM = "notify.custom-program";

	static final String NOTIFY_ERRORS_APP_LOG_ERROR_ENABLE = "notify.errors.app-log-error.enable";

	static final String NOTIFY_ERRORS_APP_LOG_ERROR_RECIPIENTS = "notify.errors.app-log-error.recipients";
	/**
	 * Message bodies longer than MAX_LENGTH (1000 characters) must be stored with setLongString.
	 */
	static final String NOTIFY_ERRORS_APP_LOG_ERROR_MSG = "notify.errors.app-log-error.msg";
	static final String NOTIFY_ERRORS_APP_LOG_ERROR_MAX_FREQUENCY_MINS = "notify.errors.app-log-error.max-frequency-mins";

	static final String NOTIFY_ERRORS_LICENSE_ENABLE = "notify.errors.license.enable";

	static final String NOTIFY_ERRORS_LICENSE_RECIPIENTS = "notify.errors.license.recipients";

	static final String NOTIFY_ERRORS_PRINTER_ENABLE = "notify.errors.printer.enable";
	static final String NOTIFY_ERRORS_PRINTER_RECIPIENTS = "notify.errors.printer.recipients";
	static final String NOTIFY_ERRORS_PRINTER_MSG = "notify.errors.printer.msg";
	static final String NOTIFY_ERRORS_PRINTER_SECS_BEFORE_NOTIFY = "notify.errors.printer.secs-before-notify";

	static final String NOTIFY_PENDING_REFUND_REQUESTS_ENABLE = "notify.pending-refund-requests.enable";
	static final String NOTIFY_PENDING_REFUND_REQUESTS_PERIOD = "notify.pending-refund-requests.period";
	static final String NOTIFY_PENDING_REFUND_REQUESTS_DAILY_HOUR_OF_DAY = "notify.pending-refund-requests.daily-hour-of-day";
	static final String NOTIFY_PENDING_REFUND_REQUESTS_RECIPIENTS = "notify.pending-refund-requests.recipients";
	static final String NOTIFY_PENDING_REFUND_REQUESTS_MSG = "notify.pending-refund-requests.msg";

	static final String NOTIFY_REFUND_REQUESTS_ACTION_USER_ENABLE = "notify.refund-requests.action.user.enable";
	static final String NOTIFY_REFUND_REQUESTS_ACTION_USER_SUBJECT = "notify.refund-requests.action.user.subject";
	/**
	 * As with the other message bodies, text over 1000 characters needs setLongString and
	 * getLongString.
	 */
	static final String NOTIFY_REFUND_REQUESTS_ACTION_USER_BODY = "notify.refund-requests.action.user.body";
	static final String NOTIFY_REFUND_REQUESTS_ACTION_USER_APPROVED = "notify.refund-requests.action.user.approved";
	static final String NOTIFY_REFUND_REQUESTS_ACTION_USER_DENIED = "notify.refund-requests.action.user.denied";

	static final String NOTIFY_SMTP_SERVER = "notify.smtp.server";

	static final String NOTIFY_SMTP_PORT = "notify.smtp.port";

	static final String NOTIFY_SMTP_DEBUG = "notify.smtp.debug";

	static final String NOTIFY_SMTP_SERVER_USERNAME = "notify.smtp.username";

	/**
	 * Stored like any other property, so it is included in what getProperties returns.
	 */
	static final String NOTIFY_SMTP_SERVER_PASSWORD = "notify.smtp.password";

	static final String NOTIFY_SMTP_ENABLE_TLS = "notify.smtp.enable-tls";

	static final String NOTIFY_MAIL_FROM = "notify.mail.from";

	static final String NOTIFY_MAIL_SUBJECT = "notify.mail.subject";

	static final String NOTIFY_MAIL_SUFFIX = "notify.mail.addr-suffix";
	static final String NOTIFY_MAIL_SUFFIX_ENABLED = "notify.mail.addr-suffix.enabled";
	static final String NOTIFY_MAIL_SUFFIX_OVERRIDE_USER = "notify.mail.addr-suffix.override-user";

	static final String NOTIFY_TONER_LEVEL_ENABLE = "notify.toner-level.enable";

	static final String NOTIFY_TONER_LEVEL_ONLY_SEND_IF_NEW = "notify.toner-level.only-send-if-new";

	static final String NOTIFY_TONER_LEVEL_MSG = "notify.toner-level.msg";

	static final String NOTIFY_TONER_LEVEL_RECIPIENTS = "notify.toner-level.recipients";

	static final String NOTIFY_TONER_LEVEL_LOW_LEVEL = "notify.toner-level.low-level";

	static final String NOTIFY_TONER_LEVEL_MAX_AGE_DAYS = "notify.toner-level.max-age-days";

	static final String NOTIFY_TONER_LEVEL_SCHEDULE = "notify.toner-level.schedule";

	static final String PRINT_AUTO_REFUND_CANCELLED_JOBS = "print.auto-refund-cancelled-jobs";
	static final String PRINT_AUTO_REFUND_CANCELLED_JOBS_TIMEOUT = "print.auto-refund-cancelled-jobs-timeout-mins";

	static final String PRINT_CHARGE_RATES = "print.charge-rates";

	static final String PRINT_FIXED_HOLD_TIME_SECS = "print.fixed-hold-time-secs";

	static final String PRINT_LONG_HOLD_TIME_SECS = "print.long-hold-time-secs";

	static final String PRINT_PROVIDER_PUSH_EVENTS_ENABLED = "print-provider.push-events.enabled";

	static final String PRINT_LOAD_BALANCER_DEFAULT_PAGES_PER_MIN = "print.load-balancer.default.pages-per-min";
	static final String PRINT_LOAD_BALANCER_DEFAULT_WARM_UP_TIME_SECS = "print.load-balancer.default.warn-up-time-secs";
	static final String PRINT_LOAD_BALANCER_DEFAULT_REUSE_PRINTER_WINDOW_SECONDS = "print.load-balancer.default.reuse-printer-window-seconds";

	static final String PRINT_RELEASE_ORDERING_GAP_MILLIS = "print.release-ordering-gap-millis";

	static final String PRINT_SCRIPT_MAX_RUN_TIME_SECS = "print.script.max-run-time-secs";

	static final String PRINT_SIGNATURE_BATES_COUNTER_LAST = "print.signature.bates-counter-last";

	/**
	 * This key is held as an ordinary property, so getProperties returns it along with every other
	 * key.
	 */
	static final String PRINT_SIGNATURE_HMAC_KEY = "print.signature.hmac-key";

	static final String PRINT_STATS_ROLLING_MONTH_COST = "print.stats.rolling-month.cost";

	static final String PRINT_STATS_ROLLING_MONTH_PAGES = "print.stats.rolling-month.pages";

	static final String PRINT_STATS_ROLLING_MONTH_SHEETS = "print.stats.rolling-month.sheets";

	static final String PRINT_STATS_ROLLING_WEEK_SHEETS = "print.stats.rolling-week.sheets";

	static final String PRINT_STATS_ROLLING_WEEK_PAGES = "print.stats.rolling-week.pages";

	static final String PRINT_STATS_ROLLING_DAY_PAGES = "print.stats.rolling-day.pages";

	/**
	 * A running total can pass Integer.MAX_VALUE (2,147,483,647), which an int cannot hold.
	 * setLong and getLong carry values up to 9,223,372,036,854,775,807.
	 */
	static final String PRINT_STATS_TOTAL_PAGES = "print.stats.total.pages";

	/**
	 * The same int ceiling applies as for the total pages above, so use the long accessors for
	 * this total.
	 */
	static final String PRINT_STATS_TOTAL_SHEETS = "print.stats.total.sheets";

	static final String REPORT_CSV_CHARSET = "reports.csv-charset";

	static final String REPORT_CSV_DISABLE_MIMETYPE = "reports.csv-disable-mimetype";

	static final String REPORT_CSV_DISPLAY_COMMENT_HEADERS = "reports.csv-display-comment-headers";

	static final String REPORT_PDF_CHAR_ENCODING = "reports.pdf-char-encoding";

	static final String REPORT_PDF_FONT = "reports.pdf-font";

	static final String REPORT_TOP_X_ROWS = "reports.top-x-rows";

	static final String REPORT_MAX_ROWS = "reports.max-rows";

	static final String REPORT_CUSTOM_IDS = "reports.custom-ids";

	static final String SCHEDULED_REPORT_DAY_OF_MONTH = "scheduled-reports.day-of-month";

	static final String RELEASE_STATION_AUTH_TOKEN = "release-station.auth-token";

	static final String RELEASE_STATION_CAN_CLOSE_FULL_SCREEN = "release-station.can-close-full-screen";

	static final String RELEASE_STATION_JOB_EXPIRY_MINS = "release-station.job-expiry-mins";

	static final String RELEASE_STATION_DENIED_JOB_EXPIRY_MINS = "release-station.denied-job-expiry-mins";

	static final String RELEASE_STATION_MAINTAIN_ORDER_ON_PRINT = "release-station.maintain-order-on-print";

	static final String RELEASE_STATION_MANAGERS = "release-station.managers";

	static final String RELEASE_STATION_AUTO_REFRESH_SECS = "release-station.auto-refresh-secs";

	/**
	 * Every SCHEDULE_* key below is this prefix plus a name, so
	 * getPropertiesWithPrefix(SCHEDULE_PREFIX) returns the whole group in one call, including
	 * auto-sync.user.
	 */
	static final String SCHEDULE_PREFIX = "schedule.";

	static final String SCHEDULE_HOURLY = SCHEDULE_PREFIX + "hourly";

	static final String SCHEDULE_DAILY = SCHEDULE_PREFIX + "daily";

	static final String SCHEDULE_DAILY_MAINTENANCE = SCHEDULE_PREFIX + "daily-maintenence";

	static final String SCHEDULE_WEEKLY = SCHEDULE_PREFIX + "weekly";

	static final String SCHEDULE_MONTHLY = SCHEDULE_PREFIX + "monthly";

	static final String SCHEDULE_AUTO_SYNC = SCHEDULE_PREFIX + "auto-sync";

	/**
	 * "schedule.auto-sync.user" is SCHEDULE_AUTO_SYNC followed by ".user", so a plain string
	 * prefix match on "schedule.auto-sync" also catches this key.
	 */
	static final String SCHEDULE_AUTO_SYNC_USER = SCHEDULE_PREFIX + "auto-sync.user";

	static final String SETUP_ACCOUNT_SELECTION_TEST_USERNAME = "setup.account-selection.test-username";

	static final String SETUP_ACCOUNT_SELECTION_SHOW_SETUP_MSG = "setup.account-selection.show-setup-msg";

	static final String SNMP_TRAP_LISTENER_PORT = "snmp.trap.listener-port";

	/**
	 * Unpublished count of user stored in the server in order to determine
	 * whether the user limits have been exceeded.
	 */
	static final String STATS_USER_COUNT = "stats.user-count";

	static final String NODEFAULT_SUPPORT_INFORMATION_HOST = "support.information.host";

	static final String NODEFAULT_SUPPORT_INFORMATION_ID_OVERRIDE = "support.information.id-override";

	/**
	 * An unset value reads back as 0 through getLong, so 0 must be taken to mean no recorded run.
	 */
	static final String SYSTEM_BACKUP_LAST_RUN_TIME = "system.backup.last-run-time";

	static final String SYSTEM_DEBUG_ENABLE = "system.enable-debug";

	static final String SYSTEM_LOG_KEEP_MB = "system.log.keep-mb";

	static final String SYSTEM_DEFAULT_LOCALE = "system.default-locale";

	static final String SYSTEM_DEFAULT_LENGTH_UNIT_OVERRIDE = "system.default-length-unit-override";

	static final String SYSTEM_UPDATE_CHECK_LAST_REMINDER = "system.update-check.last-reminder";

	static final String SYSTEM_NETWORK_ADDRESS = "system.network-address";

	static final String SYSTEM_NORMALIZE_NETWORK_USERNAME = "system.normalize-network-username";

	/**
	 * Regular expression text, returned uncompiled by getString.
	 */
	static final String SYSTEM_NORMALIZE_NETWORK_USERNAME_REGEX = "system.normalize-network-username-regex";

	static final String SYSTEM_SCHEMA_VERSION = "system.schema-version";

	static final String SYSTEM_SETUP_COMPLETED = "system.setup-completed";

	static final String SYSTEM_ORG_TYPE = "system.org-type";

	static final String TONER_MINIMUM_CHECK_PERIOD_MINS = "toner.minimum-check-period-mins";

	static final String TONER_VERY_LOW_THRESHOLD = "toner.very-low-threshold";

	static final String TONER_LOW_THRESHOLD = "toner.low-threshold";

	static final String TOPUP_CARDS_ENABLE = "topup-cards.enable";

	static final String USER_CAN_CHANGE_CARD_PIN = "user.can-change-card-pin";

	static final String USER_RATES_ENABLE = "user.rates.enable";

	static final String USER_CARD_ID_IS_VISIBLE = "user.card-id-is-visible";

	static final String USER_SHOW_MULTIPLE_BALANCES = "user.show-multiple-balances";

	/**
	 * The stored key reads "user-list.quick-find-mode", which is the string to search for in
	 * stored data.
	 */
	static final String USER_LIST_QUICK_SEARCH_MODE = "user-list.quick-find-mode";

	static final String USER_LOOKUP_ENABLED = "user-lookup.enabled";

	static final String USER_LOOKUP_DB_DRIVER = "user-lookup.db-driver";

	static final String USER_LOOKUP_DB_URL = "user-lookup.db-url";

	static final String USER_LOOKUP_DB_USERNAME = "user-lookup.db-username";

	/**
	 * Stored like any other property, so it is included in what getProperties returns.
	 */
	static final String USER_LOOKUP_DB_PASSWORD = "user-lookup.db-password";

	static final String USER_LOOKUP_ID_TO_USERNAME_SQL = "user-lookup.id-to-username-sql";

	static final String USER_LOOKUP_ID_TO_USERNAME_SQL_USER_MAPPING = "user-lookup.id-to-username-sql.user-mapping";

	static final String USER_SOURCE_CUSTOM_PROGRAM = "user-source.custom-program";

	static final String USER_SOURCE_TYPE = "user-source.type";

	static final String USER_CREATION_SCHEME = "user.creation.scheme";

	static final String USER_SOURCE_GROUP = "user-source.group";

	static final String USER_SOURCE_GROUP_LIST_OVERRIDE = "user-source.group-list-override";

	static final String USER_SOURCE_IGNORED_USERS = "user-source.ignored-users";

	static final String USER_SOURCE_CONF_ARG = "user-source.config-arg";

	static final String USER_SOURCE_AD_GROUP_OU_FILTER = "user-source.ad.group-ou-filter";

	static final String USER_SOURCE_ENV_VARS = "user-source.env-vars";

	static final String USER_SOURCE_UPDATE_USER_DETAILS = "user-source.update-user-details";
	/**
	 * Lookups use the key text "user-source.update-user-details-during-on-demand-creation".
	 */
	static final String USER_SOURCE_UPDATE_USER_DETAILS_FOR_DURING_DEMAND_CREATION = "user-source.update-user-details-during-on-demand-creation";

	static final String USER_SOURCE_UPDATE_USER_DETAILS_CARD_ID = "user-source.update-user-details-card-id";

	static final String USER_SOURCE_CARD_ID_REGEX = "user-source.card-id-regex";

	static final String USER_SOURCE_2_CARD_ID_REGEX = "user-source.2.card-id-regex";

	/**
	 * The "user-source.2." keys sit inside the "user-source." prefix, so a prefix query aimed at
	 * the first source also returns the second source's settings.
	 */
	static final String USER_SOURCE_2_ENABLED = "user-source.2.enabled";

	static final String USER_SOURCE_2_GROUP = "user-source.2.group";

	static final String USER_SOURCE_2_UPDATE_USER_DETAILS_CARD_ID = "user-source.2.update-user-details-card-id";

	static final String USER_ENVIRONEMENTAL_IMPACT_ENABLE = "user.environmental-impact.enable";

	static final String USER_BALANCE_INFO_ENABLE = "user.balance-info.enable";

	static final String USER_TRANSFERS_ENABLE = "user.transfers.enable";

	static final String USER_TRANSFER_ENABLE_COMMENTS = "user.transfers.enable-comments";

	static final String USER_TRANSFERS_ENABLE_LIMIT_GROUP = "user.transfers.enable-limit-group";

	static final String USER_TRANSFERS_LIMIT_GROUP = "user.transfers.limit-group";

	static final String USER_TRANSFERS_MIN_AMOUNT = "user.transfers.min-amount";

	static final String USER_TRANSFERS_MAX_AMOUNT = "user.transfers.max-amount";

	/**
	 * The -any and -all keys below extend "user.release-station.can-release" character for
	 * character. A string prefix match on this key therefore also returns those two.
	 */
	static final String USER_RELEASE_STATION_CAN_RELEASE = "user.release-station.can-release";
	static final String USER_RELEASE_STATION_CAN_RELEASE_ANY = "user.release-station.can-release-any";
	static final String USER_RELEASE_STATION_CAN_RELEASE_ALL = "user.release-station.can-release-all";

	static final String USER_RELEASE_STATION_ENABLE = "user.release-station.enable";

	static final String USER_RELEASE_STATION_ENABLE_LIMIT_GROUP = "user.release-station.enable-limit-group";

	static final String USER_RELEASE_STATION_LIMIT_GROUP = "user.release-station.limit-group";

	static final String USER_SHARED_ACCOUNTS_ENABLE = "user.shared-accounts.enable";

	static final String USER_REFUND_REQUESTS_ENABLE = "user.refund-requests.enable";
	static final String USER_REFUND_REQUESTS_ENABLE_REASON = "user.refund-requests.enable-reason";
	static final String USER_REFUND_REQUESTS_REASON_REQUIRED = "user.refund-requests.reason-required";
	static final String USER_REFUND_REQUEST_POLICY = "user.refund-request.policy";

	static final String USER_WEB_CUSTOM_LINKS_ENABLED = "user.web.custom-links.enabled";

	static final String USER_WEB_CUSTOM_LINKS = "user.web.custom-links";

	static final String USER_WEB_PRINT_ENABLE = "user.web-print.enable";

	static final String USER_WEB_PRINT_ENABLE_LIMIT_GROUPS = "user.web-print.enable-limit-groups";

	/**
	 * The MAX_LENGTH rule applies to this template too: use the long string accessors when it can
	 * exceed 1000 characters.
	 */
	static final String USER_WEB_PRINT_INTRO_MSG_TEMPLATE = "user.web-print.intro-msg-template";

	static final String USER_WEB_PRINT_LIMIT_GROUPS = "user.web-print.limit-groups";

	static final String USER_WEB_PRINT_LIMIT_IP_ADDRESSES = "user.web-print.limit-ip-addresses";

	static final String USER_WEB_PRINT_MAX_UPLOAD_MB = "user.web-print.max-upload-mb";

	/**
	 * Unlike the keys above, this is a file name, not a property key. The file methods of this
	 * interface take paths relative to the server/ directory, so a bare name like this one
	 * resolves inside server/.
	 */
	static final String FILENAME_NET_IGNORED_USERS = "net-ignored-users.txt";

	static final String FILENAME_NET_IGNORED_REMOTE_HOSTS = "net-ignored-remote-hosts.txt";

	/**
	 * This is a different file from the one above; the name is resolved relative to server/ in the
	 * same way.
	 */
	static final String FILENAME_NET_IGNORED_REMOTE_HOSTS_STATIC = "net-ignored-remote-hosts-static.txt";

	static final String WEB_CLIENT_CONFIG_AUTH_TTL_DEFAULT_MINS = "web-client.config.auth.ttl-default-mins";

	static final String WEB_CLIENT_CONFIG_RECENT_JOBS_MINS = "web-client.config.recent-jobs-mins";

	static final String WEB_LOGIN_ADMIN_SESSION_TIMEOUT_MINS = "web-login.admin.session-timeout-mins";

	static final String WEB_LOGIN_CENTRAL_REPORTS_SESSION_TIMEOUT_MINS = "web-login.central-reports.session-timeout-mins";

	static final String WEB_LOGIN_USER_SESSION_TIMEOUT_MINS = "web-login.user.session-timeout-mins";

	static final String WEB_LOGIN_WEB_CASHIER_SESSION_TIMEOUT_MINS = "web-login.web-cashier.session-timeout-mins";

	static final String WEB_LOGIN_RELEASE_SESSION_TIMEOUT_MINS = "web-login.release.session-timeout-mins";

	static final String WEB_PRINT_HOT_FOLDER = "web-print.hot-folder";

	static final String WEB_PRINT_JOB_IDLE_TIMEOUT_MINS = "web-print.job-idle-timeout-mins";

	static final String WEB_PRINT_JOB_RENDERING_TIMEOUT_MINS = "web-print.job-rendering-timeout-mins";

	static final String WEB_PRINT_MAX_COPIES = "web-print.max-copies";

	static final String WEB_PRINT_CONSECUTIVE_ERRORS = "web-print.consecutive-error-threshold";

	/**
	 * Gets the <code>String</code> value of the property with a given key. If
	 * the value is more than MAX_LENGTH characters long, it is probably stored
	 * as a file and is loaded as such.
	 * 
	 * @param propertyKey
	 *            The key associated with the property value.
	 * @return The value of the property with the provided key. <code>null</code>
	 *         if the property does not exist.
	 */
	public String getString(final String propertyKey);

	/**
	 * Gets the <code>String</code> value of the property with a given key. If
	 * the value is more than MAX_LENGTH characters long, it is probably stored
	 * as a file and is loaded as such. If the property with the key is null, we
	 * set the property with the key to defaultValue and return that value.
	 * 
	 * @param propertyKey
	 *            The key associated with the property value.
	 * @param defaultValue
	 *            The default value to set the property to if it is not already
	 *            set.
	 * @return The value of the property with the provided key.
	 */
	public String getString(final String propertyKey, final String defaultValue);
	
	/**
	 * Gets the <code>String</code> list value of the property with a given key.
	 * 
	 * @param propertyKey
	 *            The key associated with the property value.
	 * @return The values of the property with the provided key.
	 */
	public List<String> getStringList(final String propertyKey);

	/**
	 * Gets the long <code>String</code> value of the property with a given key.
	 * 
	 * @param propertyKey
	 *            The key associated with the property value.
	 * @param defaultValue
	 *            The value to use if the property is not set.
	 * @return The value of the property with the provided key.
	 */
	public String getLongString(final String propertyKey, final String defaultValue);

	/**
	 * Gets the <code>int</code> value of the property with a given key. The
	 * method will never return a null value but rather return a value of zero
	 * if the property can't be found.
	 * 
	 * @param propertyKey
	 *            The key associated with the property value.
	 * @return The value of the property with the provided key.
	 * @throws NumberFormatException
	 *             Thrown when the given property is not an integer.
	 */
	public int getInteger(final String propertyKey);

	/**
	 * Gets the <code>int</code> value of the property with a given key. The
	 * method will never return a null value but rather return a 0 value if the
	 * property can't be found.
	 * 
	 * @param key
	 *            The key associated with the property value.
	 * @param defaultValue
	 *            The default to set the property to when it does not exist. A
	 *            null or empty string will result in the value 0 being set.
	 *            Note: this default value will be set for the property.
	 * @return The value of the property with the provided key.
	 * @throws NumberFormatException
	 *             Thrown when the given property is not an integer.
	 */
	public int getInteger(final String key, final int defaultValue);

	/**
	 * Gets the <code>int</code> value of the property with a given key.
	 * <em>Ensure you KNOW what the default is to set the property to before
	 * calling this method.</em> If the property exists and is an empty string
	 * or invalid, the value will also be set to the default.
	 * 
	 * @param propertyKey
	 *            The key associated with the property value.
	 * @param defaultValue
	 *            The default to set the property to when it does not exist. A
	 *            null or empty string will result in the value 0 being set.
	 * @return The value of the property with the provided key.
	 * @throws NumberFormatException
	 *             Thrown when the given property is not an integer.
	 */
	public int getIntegerWithDefault(final String propertyKey, final int defaultValue);

	/**
	 * Gets the <code>double</code> value of the property with a given key. The
	 * method will never return a null value but rather return a 0 value if the
	 * property can't be found.
	 * 
	 * @param propertyKey
	 *            The key associated with the property value.
	 * @return The value of the property with the provided key.
	 * @throws NumberFormatException
	 *             Thrown when the given property is not a double.
	 */
	public double getDouble(final String propertyKey);

	/**
	 * Gets the <code>double</code> value of the property with a given key. The
	 * method will never return a null value but rather return a 0 value if the
	 * property can't be found.
	 * 
	 * @param key
	 *            The key associated with the property value.
	 * @param defaultValue
	 *            The default to set the property to when it does not exist. A
	 *            null or empty string will result in the value 0 being set.
	 *            Note: this default value will be set for the property.
	 * @return The value of the property with the provided key.
	 * @throws NumberFormatException
	 *             Thrown when the given property is not a double.
	 */
	public double getDouble(final String key, final double defaultValue);

	/**
	 * Set the value to the property key to the given <code>String</code> value.
	 * 
	 * @param propertyKey
	 *            The key for the property value to add/edit.
	 * @param value
	 *            The value.
	 */
	public void setString(final String propertyKey, final String value);

	/**
	 * Set the value to the property key to the given <code>String</code> value.
	 * This method must be used when setting a long string (typically over
	 * MAX_LENGTH chars).
	 * 
	 * @param propertyKey
	 *            The key for the property value to add/edit.
	 * @param value
	 *            The value.
	 */
	public void setLongString(final String propertyKey, final String value);

	/**
	 * Set the value to the property key to the given <code>int</code> value.
	 * 
	 * @param propertyKey
	 *            The key for the property value to add/edit.
	 * @param value
	 *            The value.
	 */
	public void setInteger(final String propertyKey, final int value);

	/**
	 * Set the value to the property key to the given <code>long</code> value.
	 * 
	 * @param propertyKey
	 *            The key for the property value to add/edit.
	 * @param value
	 *            The value.
	 */
	public void setLong(final String propertyKey, final long value);

	/**
	 * Gets the <code>long</code> value of the property with a given key.
	 * 
	 * @param propertyKey
	 *            The key associated with the property value.
	 * @return The value of the property with the provided key. <code>0</code>
	 *         if the property does not exist.
	 * @throws NumberFormatException
	 *             Thrown when the given property is not a long.
	 */
	public long getLong(final String propertyKey);

	/**
	 * Set the value to the property key to the given <code>double</code> value.
	 * 
	 * @param propertyKey
	 *            The key for the property value to add/edit.
	 * @param value
	 *            The value.
	 */
	public void setDouble(final String propertyKey, final double value);

	/**
	 * Gets the <code>boolean</code> value of the property with a given key. The
	 * method will return <code>false</code> if the property does not exist and
	 * case is ignored for the value.
	 * 
	 * @param propertyKey
	 *            The key associated with the property value.
	 * @return The value of the property with the provided key. Defaults to
	 *         false if the property does not exist.
	 */
	public boolean getBoolean(final String propertyKey);

	/**
	 * Gets the <code>boolean</code> value of the property with a given key.
	 * A null or empty stored value will be set to defaultValue.
	 * 
	 * @param propertyKey
	 *            The key associated with the property value.
	 * @param defaultValue
	 *            The default value to set.
	 * @return The value of the property with the provided key. Defaults to
	 *         defaultValue if the property does not exist.
	 */
	public boolean getBoolean(final String propertyKey, boolean defaultValue);

	/**
	 * Set the value to the property key to the given <code>boolean</code> value.
	 * 
	 * @param propertyKey
	 *            The key for the property value to add/edit.
	 * @param value
	 *            The value.
	 */
	public void setBoolean(final String propertyKey, final boolean value);

	/**
	 * Gets all configuration properties.
	 * 
	 * @return The key and value of the properties.
	 */
	public Properties getProperties();

	/**
	 * Gets the configuration properties whose keys start with the given prefix.
	 * 
	 * @param prefix
	 *            The property key prefix.
	 * 
	 * @return The key and value of the matching properties.
	 */
	public Properties getPropertiesWithPrefix(String prefix);

	/**
	 * Gets the properties with the given prefix, optionally filtered by a
	 * search on the property values, sorted and paged.
	 * 
	 * @param propertyKeyPrefixRegex
	 *            The property key prefix to match.
	 * @param searchRegex
	 *            Optional filter applied to the property values.
	 * @param ascending
	 *            The sort direction.
	 * @param offsetFirstResult
	 *            The 0-based offset in the result set.
	 * @param maxRows
	 *            The maximum count to return.
	 * @return The matching properties.
	 */
	public List<ConfigEntryValue> findProperties(String propertyKeyPrefixRegex, String searchRegex, boolean ascending,
	        int offsetFirstResult, int maxRows);

	/**
	 * Gets the number of properties with the given prefix.
	 * 
	 * @param extraPrefix
	 *            The property key prefix.
	 * 
	 * @return The number of properties with the given prefix.
	 */
	public int countProperties(String extraPrefix);

	/**
	 * Loads a <code>String</code> value from a given filePath. It is assumed
	 * the file is under the server home directory. The filePath is relative to
	 * the server/ directory.
	 * 
	 * @param filePath
	 *            The path to the file to load the <code>String</code> from.
	 * @return The <code>String</code> value found in the given filePath name.
	 */
	public String loadStringFromFile(final String filePath);

	/**
	 * Saves a <code>String</code> to the given filePath. It is assumed the file
	 * is under the server home directory. The filePath is relative to the
	 * server/ directory.
	 * 
	 * @param filePath
	 *            The path to the file the <code>String</code> is saved to.
	 * @param fileContent
	 *            The content to save to file.
	 */
	public void saveStringToFile(final String filePath, final String fileContent);

	/**
	 * Gets the modification date for the given filePath. The filePath is
	 * relative to the server/ directory.
	 * 
	 * @param filePath
	 *            Relative file path in the server/ directory.
	 * @return The modification date of the given file.
	 */
	public long getFileModificationDate(final String filePath);

	/**
	 * @return Absolute path to the server/ directory
	 */
	public String getServerHome();

	/**
	 * Removes a property in the data store matching the given key. Does nothing
	 * if the property does not exist.
	 */
	public void deleteProperty(String key);

	/**
	 * Checks whether a property with the given key exists in the data store.
	 * 
	 * @param key
	 *            The key for the property.
	 * @return <code>true</code> if the property key exists in the data store.
	 *         <code>false</code> otherwise.
	 */
	public boolean propertyExists(String key);

	/**
	 * Gets the property matching the given key directly from the data store,
	 * bypassing the cache.
	 */
	public ConfigProperty getConfigPropertyNoCache(String key);

	public Date getInstallDate();

	public LicenseManager.License.OrganizationType getOrgType();

	public void setOrgType(LicenseManager.License.OrganizationType orgType);

	/**
	 * Returns the start time of the server engine.
	 * 
	 * @return Server start time
	 */
	public Date getServerStartTime();

	/**
	 * 
	 * @param token
	 * @param secret
	 * @return The secured time stamp.
	 */
	public Date getSecuredTimeStamp(String token, String secret);

	/**
	 * Flushes and clears the current persistence session.
	 */
	public void flushAndClearSession();

	/**
	 * A name and value pair, as returned by findProperties. It has no equals or hashCode of its
	 * own, so two entries with the same name and value compare unequal. Both are kept when added
	 * to a set or used as map keys.
	 */
	public static class ConfigEntryValue {

		/**
		 * Both arguments are stored as given. Null is accepted for either, and nothing checks the
		 * name against any prefix.
		 */
		public ConfigEntryValue(String propertyName, String value) {
			_propertyName = propertyName;
			_value = value;
		}

		/** property name with prefix */
		private String _propertyName;

		/** property value */
		private String _value;

		public String getPropertyName() {
			return _propertyName;
		}

		/**
		 * Renaming an entry does not move or rename the stored property. As with setValue, the
		 * change stays on this object.
		 */
		public void setPropertyName(String propertyName) {
			_propertyName = propertyName;
		}

		/**
		 * Returns null when the entry was built or last set with a null value.
		 */
		public String getValue() {
			return _value;
		}

		/**
		 * Changes only this object. It holds no link back to the manager, so the stored property
		 * keeps its value until setString or a sibling setter is called for that key.
		 */
		public void setValue(String value) {
			_value = value;
		}
	}
}
