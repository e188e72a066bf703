/*
 * Maps each common device page to its template name, which callers read through the public page
 * field.
 */
package com.papercut.device.web.resource;

/**
 * The common device web page templates.
 */
public enum DeviceTemplatePage {
    /**
     * Login, home, language, account, print, unlock and message pages sit directly under device/.
     */
    LOGIN("device/login"),
    HOME("device/home"),
    LANGUAGE_SELECTION("device/language-selection"),
    ACCOUNT_SELECTION("device/account-selection"),
    ACCOUNT_CONFIRMATION("device/account-confirmation"),
    ACCOUNT_DETAILS("device/account-details"),
    PRINT_RELEASE("device/print-release"),
    PRINT_SETTINGS("device/print-settings"),
    UNLOCK("device/unlock"),
    SHOW_MESSAGE("device/show-message"),
    /**
     * Scan workflow pages sit one folder deeper, under device/scan/.
     */
    SCAN_LIST("device/scan/scan-list"),
    SCAN_ACTION("device/scan/scan-action"),
    SCAN_SETTINGS("device/scan/scan-settings"),
    SCAN_TABLE_OPTION("device/scan/scan-table-option"),
    SCAN_PHONEBOOK("device/scan/scan-phonebook"),
    SCAN_MANUAL_ENTRY("device/scan/scan-manual-entry"),
    SCAN_SEND("device/scan/scan-send"),
    SCAN_IN_PROGRESS("device/scan/scan-in-progress"),
    SCAN_PROMPT("device/scan/scan-prompt"),
    SCAN_COMPLETE("device/scan/scan-complete");

    /**
     * The template name, for the view resolver.
     */
    public final String page;

    /**
     * Enum constructors are implicitly private, so the set of pages is fixed by the constants
     * above.
     */
    DeviceTemplatePage(final String page) {
        this.page = page;
    }
}
