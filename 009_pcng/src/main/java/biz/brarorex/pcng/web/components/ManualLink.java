/*
 * Holds manual page names, some with an anchor after "#", and appends the chosen one to the manual
 * base URL that ApplicationInfo gives for a locale. A component supplies its page through
 * getManualPage, and getManualLink combines it with the rendering page's locale. Other code can
 * call the static buildManualLink with any of these constants and any locale.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.util.ApplicationInfo;

import java.util.Locale;

/**
 * Builds a link to the application manual.
 *
 */
public abstract class ManualLink extends BaseComponent {

    public static final String INDEX = "index.html";

    public static final String ARCHIVING = "ch-print-archiving.html";

    public static final String ARCHIVING_CONFIGURATION = "ch-print-archiving-setting-up.html";

    /**
     * The fragment makes the link open at a section; the page part is the same file as
     * ARCHIVING_CONFIGURATION.
     */
    public static final String ARCHIVING_IMAGE_PREVIEW_SUPPORT = "ch-print-archiving-setting-up.html#ch-print-archiving-setting-up-install-spool-viewer";

    public static final String CENTRAL_REPORTS = "ch-central-reports.html";

    public static final String GUEST_USERS = "ch-guest-users.html";

    public static final String HOLD_RELEASE_QUEUES = "ch-release-station.html";

    public static final String JOB_REDIRECTION = "ch-find-me-printing-and-load-balancing.html";

    public static final String MULTI_PERSONAL_ACCOUNTS = "ch-multi-personal-accounts.html";

    public static final String PRINTER_MGMT_COLOR_DETECTION = "ch-printer-mgmt-color-detection.html";

    public static final String PRINTER_MGMT_HARDWARE_CHECK = "ch-printer-mgmt-hwcheck.html";

    /**
     * Built from PRINTER_MGMT_HARDWARE_CHECK, so the file name lives in one place; the value is
     * that file followed by "#ch-printer-mgmt-hwcheck-causes".
     */
    public static final String PRINTER_MGMT_HARDWARE_CHECK_WHY_DIFF = PRINTER_MGMT_HARDWARE_CHECK +
            "#ch-printer-mgmt-hwcheck-causes";

    public static final String PRINTER_MGMT_LOAD_BALANCING = "ch-printer-mgmt-load-balancing.html";

    public static final String PRINTER_MGMT_RENAMING = "ch-printer-mgmt-renaming.html";

    /**
     * The two literals join into one constant, the page name followed by its "#...-settings-vq"
     * anchor.
     */
    public static final String PRINTER_MGMT_FAIL_VQ = "ch-printer-mgmt-fail-mode.html" +
            "#ch-printer-mgmt-fail-mode-settings-vq";

    public static final String SCHEDULED_REPORTS = "ch-reports-scheduling.html";

    public static final String SHARED_ACCOUNT_IMPORT = "ch-shared-accounts-import-update.html";

    public static final String SHARED_ACCOUNT_SYNC = "ch-shared-accounts-sync.html";

    public static final String TOP_TEN_HIDDEN_FEATURES = "ch-intro-top-ten.html";

    public static final String USER_DB_LOOKUP = "ch-user-mgmt-card-db-lookup.html" +
            "#ch-user-mgmt-card-db-lookup";

    /**
     * The USER_GROUP_SYNC_* constants all point at the same page and differ only in their anchors.
     */
    public static final String USER_GROUP_SYNC_USER_MGMT = "ch-sys-mgmt-user-group-sync.html" +
            "#ch-sys-mgmt-user-group-sync-user-mgmt";

    public static final String USER_GROUP_SYNC_LDAP = "ch-sys-mgmt-user-group-sync.html" +
            "#ch-sys-mgmt-user-group-sync-ldap";

    public static final String USER_GROUP_SYNC_CARD_ID = "ch-sys-mgmt-user-group-sync.html" +
            "#ch-sys-mgmt-user-imp-card-id";

    public static final String USER_GROUP_SYNC_CARD_ID_REGEX =
            "ch-sys-mgmt-user-group-sync.html#ch-sys-mgmt-user-imp-card-id-regex";

    public static final String USER_GROUP_SYNC_SECONDARY = "ch-sys-mgmt-user-group-sync.html" +
            "#ch-sys-mgmt-user-group-sync-secondary";

    public static final String USER_IMPORT = "ch-user-mgmt-import-update.html";

    public static final String WEB_PRINT = "ch-web-print.html";

    public static final String CUSTOM_PRINTER_FIELDS = "ch-printer-mgmt-custom-fields.html";
    
    public static final String PRINTER_MGMT_WATERMARKING = "ch-printer-mgmt-watermarking.html";

    public static final String PRINTER_MGMT_WATERMARKING_TROUBLESHOOT =
        "ch-printer-mgmt-watermarking.html" +
        "#troubleshooting";
    
    public static final String OFFICE_DEPARTMENT_HISTORY = "ch-user-mgmt-office-department-history.html";

    public static final String USER_WEB_CUSTOM_NAV_LINKS = "ch-customization-user-web-pages.html";

    public static final String WEB_CASHIER_ITEMS = "ch-web-cashier.html#ch-web-cashier-setup";

    public static final String WEB_CASHIER_CONFIG = "ch-web-cashier-configure.html";

    /**
     * A page name relative to the manual base, usually one of the constants above; it is appended
     * without any check.
     */
    public abstract String getManualPage();

    public String getManualLink() {
        // Uses the rendering page's locale, so the base URL can differ per language.
        return buildManualLink(getManualPage(), getPage().getLocale());
    }

    /**
     * Plain concatenation with no separator added, so the base must end where a page name can
     * follow; a base ending in "/manual/" plus WEB_PRINT gives ".../manual/ch-web-print.html".
     */
    public static String buildManualLink(String manualPage, Locale locale) {
        String link = getApplicationInfo().getSupportManualURL(locale);
        link = link + manualPage;
        return link;
    }

    private static ApplicationInfo getApplicationInfo() {
        return ApplicationInfo.getInstance();
    }

}
