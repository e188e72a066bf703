/*
 * Builds plain maps of user, print and license figures for a JSON API, reading from injected
 * managers and turning raw values into both numbers and display strings. getUserDetails and
 * getPrintStats each parse stored rolling series, one from user attributes and the other from
 * configuration strings, through RollingStatsUtils. Both share addEnvironmentalStats to turn a
 * sheet count into bulb-hour, tree and CO2 figures, while getLicenseDetails copies license fields.
 * Every map uses fixed string keys, and paired keys hold a raw value plus a "Formatted" string
 * built with the JVM default locale.
 */
package biz.brarorex.pcng.webservices.json;

import biz.brarorex.pcng.domain.PrintStatistics;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.RollingStatsUtils;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.Formatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ApiJSONHandler {

    /**
     * All five collaborators are assigned only through the setters and read through the getters;
     * none is checked for null, so a public method throws NullPointerException if a manager it
     * uses was never set.
     */
    private UserManager _userManager;
    private AccountManager _accountManager;
    private ConfigManager _configManager;
    private CreditUtilities _creditUtilities;
    private LicenseManager _licenseManager;

    public ApiJSONHandler() {
    }

    /**
     * Returns null for an unknown user name and leaves the response to the caller; otherwise the
     * map holds the balance, a restriction flag, a nested printStats map and a nested
     * environmentalImpact map.
     */
    public Map<String, Object> getUserDetails(String userName) {
        User user = getUserManager().getUser(userName);
        if (user == null) {
            return null;
        }

        // The JVM default locale, not one taken from a request, decides the formatted date.
        Locale locale = Locale.getDefault();
        Map<String, Object> result = new HashMap<String, Object>();

        // One number from AccountManager feeds both the raw balance entry and its formatted
        // string.
        double balance = getAccountManager().getTotalUserBalance(user);

        Attributes attributes = user.getAttributes();
        PrintStatistics printStats = user.getPrintStatistics();

        result.put("balance", balance); //$NON-NLS-1$;
        result.put("balanceFormatted", getCreditUtilities().formatBalance(balance, null)); //$NON-NLS-1$;
        // The restriction flag is read from the user's built-in account.
        result.put("restricted", user.getBuiltInUserAccount().isRestricted()); //$NON-NLS-1$;

        Map<String, Object> printStatsMap = new HashMap<String, Object>();

        printStatsMap.put("pages", printStats.getTotalPages()); //$NON-NLS-1$;
        printStatsMap.put("sheets", printStats.getTotalSheets()); //$NON-NLS-1$;
        printStatsMap.put("jobs", printStats.getTotalJobs()); //$NON-NLS-1$;

        // A missing attribute defaults to an empty string before parsing; weekly series are parsed
        // with 5 and monthly series with 4 as the count argument.
        RollingStatsUtils.RollingIntStats weeklySheets = RollingStatsUtils.parseIntStats(attributes.getString("stats.rolling-week.sheets", ""), //$NON-NLS-1$;
                RollingStatsUtils.Period.Weekly, 5);
        RollingStatsUtils.RollingIntStats monthlySheets = RollingStatsUtils.parseIntStats(attributes.getString("stats.rolling-month.sheets", ""), //$NON-NLS-1$;
                RollingStatsUtils.Period.Monthly, 4);

        RollingStatsUtils.RollingDoubleStats monthlyCosts = RollingStatsUtils.parseDoubleStats(
                attributes.getString("stats.rolling-month.costs", ""), //$NON-NLS-1$;
                RollingStatsUtils.Period.Monthly, 4);

        printStatsMap.put("weeklySheets", weeklySheets.getStats()); //$NON-NLS-1$;
        printStatsMap.put("monthlySheets", monthlySheets.getStats()); //$NON-NLS-1$;
        printStatsMap.put("monthlyCosts", monthlyCosts.getStats()); //$NON-NLS-1$;
        // The formatted list is built from the same getStats list, so index i of
        // monthlyCostsFormatted is the display form of index i of monthlyCosts.
        printStatsMap.put("monthlyCostsFormatted", formatCosts(monthlyCosts.getStats())); //$NON-NLS-1$;

        // Both date entries come from the statistics' reset date: one as ISO text, one formatted
        // for the default locale.
        printStatsMap.put("sinceDate", Formatter.formatISODate(printStats.getResetDate())); //$NON-NLS-1$;
        printStatsMap.put("sinceDateFormatted", Formatter.formatStandardDate(printStats.getResetDate(), locale)); //$NON-NLS-1$;

        result.put("printStats", printStatsMap); //$NON-NLS-1$;
        result.put("environmentalImpact", getUserEnvironmentalImpact(user)); //$NON-NLS-1$;

        return result;
    }

    /**
     * Formats each cost with formatBalance, using the same null second argument as the user
     * balance, and keeps list order; an empty input gives an empty list.
     */
    private List<String> formatCosts(List<Double> costs) {
        List<String> formatted = new ArrayList<String>();
        for (Double cost : costs) {
            formatted.add(getCreditUtilities().formatBalance(cost, null));
        }
        return formatted;
    }

    /**
     * Gives site-wide figures read from configuration keys; unlike getUserDetails, no default is
     * passed to getString for the rolling series, while the counters fall back to 0 when absent.
     */
    public Map<String, Object> getPrintStats() {
        Map<String, Object> result = new HashMap<String, Object>();

        ConfigManager cm = getConfigManager();
        Locale locale = Locale.getDefault();

        RollingStatsUtils.RollingIntStats weekPages = RollingStatsUtils.parseIntStats(cm.getString("print.stats.rolling-week.pages"),
                RollingStatsUtils.Period.Weekly, 5);

        RollingStatsUtils.RollingIntStats monthPages = RollingStatsUtils.parseIntStats(cm.getString("print.stats.rolling-month.pages"),
                RollingStatsUtils.Period.Monthly, 4);

        RollingStatsUtils.RollingIntStats weekSheets = RollingStatsUtils.parseIntStats(cm.getString("print.stats.rolling-week.sheets"),
                RollingStatsUtils.Period.Weekly, 5);

        RollingStatsUtils.RollingIntStats monthSheets = RollingStatsUtils.parseIntStats(cm.getString("print.stats.rolling-month.sheets"),
                RollingStatsUtils.Period.Monthly, 4);

        RollingStatsUtils.RollingDoubleStats monthCosts = RollingStatsUtils.parseDoubleStats(cm.getString("print.stats.rolling-month.cost"),
                RollingStatsUtils.Period.Monthly, 4);

        result.put("weeklySheets", weekSheets.getStats()); //$NON-NLS-1$;
        result.put("weeklyPages", weekPages.getStats()); //$NON-NLS-1$;
        result.put("monthlySheets", monthSheets.getStats()); //$NON-NLS-1$;
        result.put("monthlyPages", monthPages.getStats()); //$NON-NLS-1$;
        result.put("monthlyCosts", monthCosts.getStats()); //$NON-NLS-1$;
        result.put("monthlyCostsFormatted", formatCosts(monthCosts.getStats())); //$NON-NLS-1$;

        result.put("totalPages", cm.getInteger("print.stats.total.pages", 0)); //$NON-NLS-1$;
        // Kept in a local because it also drives the environmental figures merged into this same
        // map, so the result gains bulbHours, trees and gramsCO2 keys next to the totals.
        int totalSheets = cm.getInteger("print.stats.total.sheets", 0);
        result.put("totalSheets", totalSheets); //$NON-NLS-1$;

        addEnvironmentalStats(result, totalSheets);

        result.put("totalUsers", cm.getInteger("stats.user-count", 0)); //$NON-NLS-1$;

        // Site-wide dates come from the install date rather than a reset date.
        result.put("sinceDate", Formatter.formatISODate(cm.getInstallDate())); //$NON-NLS-1$;
        result.put("sinceDateFormatted", Formatter.formatStandardDate(cm.getInstallDate(), locale)); //$NON-NLS-1$;

        return result;
    }

    /**
     * organizationType falls back to "unknown" when unset, status is stored by name, and
     * paperLessWidgetUsers is added only in some cases, so readers of this map must allow that key
     * to be missing.
     */
    public Map<String, Object> getLicenseDetails() {
        Map<String, Object> result = new HashMap<String, Object>();

        LicenseManager.License lic = getLicenseManager().getLicence();

        result.put("isTrial", lic.isTrialLicense()); //$NON-NLS-1$;

        result.put("organizationName", lic.getOrganizationName()); //$NON-NLS-1$;

        if (lic.getOrganizationType() != null) {
            result.put("organizationType", lic.getOrganizationType().name()); //$NON-NLS-1$;
        } else {
            result.put("organizationType", "unknown"); //$NON-NLS-1$ //$NON-NLS-2$;
        }


        result.put("licensedUsers", lic.getNumberOfLicensedUsers()); //$NON-NLS-1$;

        result.put("status", lic.getStatus().getName()); //$NON-NLS-1$;
        result.put("uid", lic.getUniqueID()); //$NON-NLS-1$;

        // For one specific application brand, the widget count equals the licensed user count;
        // otherwise it comes from the license's extra value with a default of 0, and the key is
        // left out when that value is 0 or less.
        if ("paper-less-pro".equals(ApplicationInfo.getInstance().getApplicationBrand())) {
            result.put("paperLessWidgetUsers", lic.getNumberOfLicensedUsers()); //$NON-NLS-1$;
        } else {
            int paperLessWidgetUsers = lic.getExtraValue("extra-paper-less-widget", 0); //$NON-NLS-1$;
            if (paperLessWidgetUsers > 0) {
                result.put("paperLessWidgetUsers", paperLessWidgetUsers); //$NON-NLS-1$;
            }
        }

        return result;
    }

    /**
     * Runs addEnvironmentalStats on one user's total sheets, then adds that user's reset date in
     * ISO and localized form.
     */
    private Map<String, Object> getUserEnvironmentalImpact(User user) {
        Map<String, Object> result = new HashMap<String, Object>();

        PrintStatistics stats = user.getPrintStatistics();
        int sheets = stats.getTotalSheets();

        addEnvironmentalStats(result, sheets);

        result.put("sinceDate", Formatter.formatISODate(stats.getResetDate())); //$NON-NLS-1$;
        result.put("sinceDateFormatted", Formatter.formatStandardDate(stats.getResetDate(), Locale.getDefault())); //$NON-NLS-1$;

        return result;
    }

    /**
     * Turns a sheet count into three raw figures from configurable per-sheet factors; the short
     * display strings come from CreditUtilities given only the sheet count, so raw and formatted
     * values are computed separately.
     */
    private void addEnvironmentalStats(Map<String, Object> result, int sheets) {
        Locale locale = Locale.getDefault();

        double co2persheet = getConfigManager().getDouble("environment.co2-grams-per-sheet");
        int sheetsPerTree = getConfigManager().getInteger("environment.sheets-per-tree");
        double watthoursPerSheet = getConfigManager().getDouble("environment.watt-hours-per-sheet");

        // The cast makes this a floating-point division: 1200 sheets with 8000 sheets per tree
        // give trees = 0.15, and a zero factor gives Infinity (or NaN for zero sheets) rather than
        // an exception.
        double trees = sheets / (double) sheetsPerTree;
        // Example: 0.5 watt-hours per sheet and 1200 sheets give 600 / 60 = 10.0, stored as
        // bulbHours.
        double hours = (watthoursPerSheet * (double) sheets) / 60.0;
        double gramsCO2 = co2persheet * (double) sheets;

        String bulbHoursString = getCreditUtilities().formatEquivalentBulbHoursShort(sheets, locale);
        String treesString = getCreditUtilities().formatTreesConsumedShort(sheets, locale);
        String gramsCO2String = getCreditUtilities().formatCO2ProducedShort(sheets, locale);

        result.put("bulbHours", hours); //$NON-NLS-1$;
        result.put("bulbHoursFormatted", bulbHoursString); //$NON-NLS-1$;
        result.put("trees", trees); //$NON-NLS-1$;
        result.put("treesFormatted", treesString); //$NON-NLS-1$;
        result.put("gramsCO2", gramsCO2); //$NON-NLS-1$;
        result.put("gramsCO2Formatted", gramsCO2String); //$NON-NLS-1$;
    }

    /**
     * Plain accessors; the setters are the only place the collaborator fields get assigned.
     */
    public UserManager getUserManager() {
        return _userManager;
    }

    public void setUserManager(UserManager userManager) {
        _userManager = userManager;
    }

    public ConfigManager getConfigManager() {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    public CreditUtilities getCreditUtilities() {
        return _creditUtilities;
    }

    public void setCreditUtilities(CreditUtilities creditUtilities) {
        _creditUtilities = creditUtilities;
    }

    public AccountManager getAccountManager() {
        return _accountManager;
    }

    public void setAccountManager(AccountManager accountManager) {
        _accountManager = accountManager;
    }

    public LicenseManager getLicenseManager() {
        return _licenseManager;
    }

    public void setLicenseManager(LicenseManager licenseManager) {
        _licenseManager = licenseManager;
    }
}
