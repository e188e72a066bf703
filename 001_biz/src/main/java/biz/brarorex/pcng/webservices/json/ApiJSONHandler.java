/*
 * Builds plain maps of user, server-wide and license figures for the JSON web API, with the
 * service managers supplied through setters. Each public method reads its source (user attributes,
 * config keys or the license) and parses rolling weekly and monthly series with RollingStatsUtils.
 * It pairs raw values with display strings made by CreditUtilities and Formatter. The user and
 * server-wide views share addEnvironmentalStats, which turns a sheet count into trees, bulb hours
 * and grams of CO2. getUserDetails returns null for an unknown user name, while the other public
 * methods build and return a new map.
 */
package biz.brarorex.pcng.webservices.json;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.PrintStatistics;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.RollingStatsUtils;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Formatter;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class ApiJSONHandler {

  private UserManager _userManager;
  private AccountManager _accountManager;
  private ConfigManager _configManager;
  private CreditUtilities _creditUtilities;
  private LicenseManager _licenseManager;

  /**
   * Returns null only when the user manager finds no user. The servlet turns that into a 404 for
   * JSON, or an empty variable for JavaScript.
   */
  @Nullable
  public Map<String, Object> getUserDetails(final String userName) {
    final User user = _userManager.getUser(userName);
    if (user == null) {
      return null;
    }
    final Locale locale = Locale.getDefault();

    final Map<String, Object> result = new HashMap<>();
    final double balance = _accountManager.getTotalUserBalance(user);
    final Attributes<UserAttribute> attributes = user.getAttributes();
    final PrintStatistics printStats = user.getPrintStatistics();

    // The raw balance and a string formatted from the same value are stored side by side.
    // formatBalance is called with null as its second argument.
    result.put("balance", balance);
    result.put("balanceFormatted", _creditUtilities.formatBalance(balance, null));
    result.put("restricted", user.getBuiltInUserAccount().isRestricted());

    final Map<String, Object> printStatsMap = new HashMap<>();
    printStatsMap.put("pages", printStats.getTotalPages());
    printStatsMap.put("sheets", printStats.getTotalSheets());
    printStatsMap.put("jobs", printStats.getTotalJobs());

    // Parse user attribute based printing stats
    RollingStatsUtils.RollingIntStats weeklySheets =
        RollingStatsUtils.parseIntStats(
            attributes.getString("stats.rolling-week.sheets").orElse(""),
            RollingStatsUtils.Period.Weekly,
            5);
    // A missing attribute is parsed as an empty string rather than null. Weekly series are parsed
    // with 5 and monthly ones with 4, the same arguments getPrintStats uses for the server-wide
    // series.
    RollingStatsUtils.RollingIntStats monthlySheets =
        RollingStatsUtils.parseIntStats(
            attributes.getString("stats.rolling-month.sheets").orElse(""),
            RollingStatsUtils.Period.Monthly,
            4);
    RollingStatsUtils.RollingDoubleStats monthlyCosts =
        RollingStatsUtils.parseDoubleStats(
            attributes
                .getString("stats.rolling-month.costs")
                .orElse(""),
            RollingStatsUtils.Period.Monthly,
            4);
    printStatsMap.put("weeklySheets", weeklySheets.getStats());
    printStatsMap.put("monthlySheets", monthlySheets.getStats());
    printStatsMap.put("monthlyCosts", monthlyCosts.getStats());
    // Built from the same list as monthlyCosts, with one string per entry in the same order, so
    // the two lists line up by index.
    printStatsMap.put("monthlyCostsFormatted", formatCosts(monthlyCosts.getStats()));

    // The since-date is the user's statistics reset date, given both as an ISO string and in the
    // standard display format.
    printStatsMap.put("sinceDate", Formatter.formatISODate(printStats.getResetDate()));
    printStatsMap.put("sinceDateFormatted", Formatter.formatStandardDate(printStats.getResetDate()));
    result.put("printStats", printStatsMap);

    result.put("environmentalImpact", getUserEnvironmentalImpact(user));

    return result;
  }

  /**
   * Maps each cost through formatBalance, keeping list order and size; an empty list gives an
   * empty list.
   */
  private List<String> formatCosts(final List<Double> costs) {
    return costs.stream()
        .map(cost -> _creditUtilities.formatBalance(cost, null))
        .collect(Collectors.toList());
  }

  /**
   * Server-wide figures come from config keys rather than user attributes, and the config strings
   * go to the parser without an empty-string default. The count totals fall back to 0 when their
   * key is unset.
   */
  public Map<String, Object> getPrintStats() {
    final Map<String, Object> result = new HashMap<>();

    final ConfigManager config = _configManager;
    final Locale locale = Locale.getDefault();

    RollingStatsUtils.RollingIntStats weekPages =
        RollingStatsUtils.parseIntStats(
            config.getString("print.stats.rolling-week.pages"),
            RollingStatsUtils.Period.Weekly,
            5);
    RollingStatsUtils.RollingIntStats monthPages =
        RollingStatsUtils.parseIntStats(
            config.getString("print.stats.rolling-month.pages"),
            RollingStatsUtils.Period.Monthly,
            4);
    RollingStatsUtils.RollingIntStats weekSheets =
        RollingStatsUtils.parseIntStats(
            config.getString("print.stats.rolling-week.sheets"),
            RollingStatsUtils.Period.Weekly,
            5);
    RollingStatsUtils.RollingIntStats monthSheets =
        RollingStatsUtils.parseIntStats(
            config.getString("print.stats.rolling-month.sheets"),
            RollingStatsUtils.Period.Monthly,
            4);
    RollingStatsUtils.RollingDoubleStats monthCosts =
        RollingStatsUtils.parseDoubleStats(
            config.getString("print.stats.rolling-month.cost"),
            RollingStatsUtils.Period.Monthly,
            4);

    result.put("weeklySheets", weekSheets.getStats());
    result.put("weeklyPages", weekPages.getStats());
    result.put("monthlySheets", monthSheets.getStats());
    result.put("monthlyPages", monthPages.getStats());
    result.put("monthlyCosts", monthCosts.getStats());
    result.put("monthlyCostsFormatted", formatCosts(monthCosts.getStats()));
    result.put("totalPages", config.getInteger("print.stats.total.pages", 0));
    // Kept in a local because it both goes into the map and drives the environmental figures.
    // Those figures are added at the top level of this map, not nested as they are for a user.
    int totalSheets = config.getInteger("print.stats.total.sheets", 0);
    result.put("totalSheets", totalSheets);
    addEnvironmentalStats(result, totalSheets);
    result.put("totalUsers", config.getInteger("stats.user-count", 0));
    // Here the since-date is the install date from config, not a statistics reset date.
    result.put("sinceDate", Formatter.formatISODate(config.getInstallDate()));
    result.put("sinceDateFormatted", Formatter.formatStandardDate(config.getInstallDate()));

    return result;
  }

  public Map<String, Object> getLicenseDetails() {
    final Map<String, Object> result = new HashMap<>();
    final LicenseManager.License lic = _licenseManager.getLicenceWithoutChecks();

    result.put("isTrial", lic.isTrialLicense());
    result.put("organizationName", lic.getOrganizationName());
    // organizationType falls back to "unknown" when the license has none, so the key is present in
    // either case.
    if (lic.getOrganizationType() != null) {
      result.put("organizationType", lic.getOrganizationType().name());
    } else {
      result.put("organizationType", "unknown");
    }
    result.put("licensedUsers", lic.getNumberOfLicensedUsers());
    result.put("status", lic.getStatus().getName());
    result.put("uid", lic.getUniqueID());

    // When the application brand is "paper-less-pro", the widget user count equals the licensed
    // user count. Otherwise it comes from the license's "extra-paper-less-widget" value,
    // defaulting to 0, and the key is left out unless that value is above 0. Example: an extra
    // value of 25 gives paperLessWidgetUsers 25, while 0 omits the key.
    if ("paper-less-pro".equals(ApplicationInfo.getInstance().getApplicationBrand())) {
      result.put("paperLessWidgetUsers", lic.getNumberOfLicensedUsers());
    } else {
      int paperLessWidgetUsers = lic.getExtraValue("extra-paper-less-widget", 0);
      if (paperLessWidgetUsers > 0) {
        result.put("paperLessWidgetUsers", paperLessWidgetUsers);
      }
    }

    return result;
  }

  /**
   * Returns a nested map with the environmental figures for the user's total sheets, plus the same
   * reset date used for the user's printStats.
   */
  private Map<String, Object> getUserEnvironmentalImpact(final User user) {
    final Map<String, Object> result = new HashMap<>();
    final PrintStatistics stats = user.getPrintStatistics();
    int sheets = stats.getTotalSheets();
    addEnvironmentalStats(result, sheets);
    result.put("sinceDate", Formatter.formatISODate(stats.getResetDate()));
    result.put("sinceDateFormatted", Formatter.formatStandardDate(stats.getResetDate()));
    return result;
  }

  /**
   * Reads three factors from config on every call and writes six keys into the given map. The raw
   * values are computed here, but the formatted strings come from CreditUtilities using the sheet
   * count alone, not the doubles computed below.
   */
  private void addEnvironmentalStats(Map<String, Object> result, int sheets) {
    final Locale locale = Locale.getDefault();
    final double co2persheet = _configManager.getDouble("environment.co2-grams-per-sheet");
    final double sheetsPerTree = _configManager.getDouble("environment.sheets-per-tree");
    final double watthoursPerSheet = _configManager.getDouble("environment.watt-hours-per-sheet");

    // Example: 1200 sheets at 8000 sheets per tree gives 0.15 trees. 10 watt-hours per sheet gives
    // 10 * 1200 / 60 = 200 bulb hours, and 5 grams per sheet gives 6000 grams of CO2. Division is
    // done in double, so a zero sheets-per-tree value yields infinity (or NaN with zero sheets)
    // rather than an exception.
    double trees = ((double) sheets) / sheetsPerTree;
    double hours = watthoursPerSheet * ((double) sheets) / 60.0; // nb: 60 watts in one bulb
    double gramsCO2 = co2persheet * sheets;

    String bulbHoursString =
        _creditUtilities.formatEquivalentBulbHoursShort(sheets, locale);
    String treesString = _creditUtilities.formatTreesConsumedShort(sheets, locale);
    String gramsCO2String = _creditUtilities.formatCO2ProducedShort(sheets, locale);

    result.put("bulbHours", hours);
    result.put("bulbHoursFormatted", bulbHoursString);
    result.put("trees", trees);
    result.put("treesFormatted", treesString);
    result.put("gramsCO2", gramsCO2);
    result.put("gramsCO2Formatted", gramsCO2String);
  }

  /**
   * Managers are supplied only through these setters and are used without null checks, so each
   * manager a public method needs must be set before that method is called.
   */
  public void setUserManager(final UserManager userManager) {
    _userManager = userManager;
  }

  public void setConfigManager(final ConfigManager configManager) {
    _configManager = configManager;
  }

  public void setCreditUtilities(final CreditUtilities creditUtilities) {
    _creditUtilities = creditUtilities;
  }

  public void setAccountManager(final AccountManager accountManager) {
    _accountManager = accountManager;
  }

  public void setLicenseManager(final LicenseManager licenseManager) {
    _licenseManager = licenseManager;
  }
}
