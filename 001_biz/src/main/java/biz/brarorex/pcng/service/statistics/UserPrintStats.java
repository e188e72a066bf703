/*
 * Keeps a user's rolling printing history in that user's attributes. It tracks sheets and pages
 * per week and per month, and cost per month only. The constructor parses all five series from
 * their string attributes. Each updateStats call adds one job's totals to every series and writes
 * each series back as a string at once, so the attributes match the in-memory series after every
 * call. The same attribute key strings appear in init and updateStats and must stay identical, or
 * the saved history will not be read back.
 */
package biz.brarorex.pcng.service.statistics;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.service.impl.RollingStatsUtils;

/**
 * UserPrintStats collects per user printing statistics on pages printed, sheets printed and cost of print.
 */
public class UserPrintStats extends PrintStatistics {
    /**
     * Number of weekly or monthly periods kept in each rolling series, passed both when parsing
     * and when updating.
     */
    static final int WEEKS_TO_KEEP_WEEKLY_SHEET_STATS = 5;
    static final int MONTHS_TO_KEEP_MONTHLY_SHEET_STATS = 4;
    static final int WEEKS_TO_KEEP_WEEKLY_PAGE_STATS = 5;
    static final int MONTHS_TO_KEEP_MONTHLY_PAGE_STATS = 4;
    static final int MONTHS_TO_KEEP_MONTHLY_COST_STATS = 4;

    private RollingStatsUtils.RollingIntStats weeklySheets;
    private RollingStatsUtils.RollingIntStats monthlySheets;
    private RollingStatsUtils.RollingIntStats weeklyPages;
    private RollingStatsUtils.RollingIntStats monthlyPages;
    private RollingStatsUtils.RollingDoubleStats monthlyCosts;

    /**
     * Package-visible backing store. It is read once at construction and rewritten on every
     * update.
     */
    Attributes<UserAttribute> attributes;

    public UserPrintStats(Attributes<UserAttribute> attributes) {
        this.attributes = attributes;
        // Parsing must run before any update, because updateStats works on the parsed series. A
        // missing attribute is passed to the parser as an empty string.
        init(); // Parse from string
    }

    private void init() {
        weeklySheets = RollingStatsUtils.parseIntStats(attributes.getString("stats.rolling-week.sheets").orElse(""), RollingStatsUtils.Period.Weekly, WEEKS_TO_KEEP_WEEKLY_SHEET_STATS);
        monthlySheets = RollingStatsUtils.parseIntStats(attributes.getString("stats.rolling-month.sheets").orElse(""), RollingStatsUtils.Period.Monthly, MONTHS_TO_KEEP_MONTHLY_SHEET_STATS);
        weeklyPages = RollingStatsUtils.parseIntStats(attributes.getString("stats.rolling-week.pages").orElse(""), RollingStatsUtils.Period.Weekly, WEEKS_TO_KEEP_WEEKLY_PAGE_STATS);
        monthlyPages = RollingStatsUtils.parseIntStats(attributes.getString("stats.rolling-month.pages").orElse(""), RollingStatsUtils.Period.Monthly, MONTHS_TO_KEEP_MONTHLY_PAGE_STATS);
        monthlyCosts = RollingStatsUtils.parseDoubleStats(attributes.getString("stats.rolling-month.costs").orElse(""), RollingStatsUtils.Period.Monthly, MONTHS_TO_KEEP_MONTHLY_COST_STATS);
    }

    @Override
    public void updateStats(int totalPages, int totalSheets, double totalCost, long timeStamp) {
        updateRollingIntStats(weeklySheets, totalSheets, timeStamp, 3, WEEKS_TO_KEEP_WEEKLY_SHEET_STATS);
        attributes.setString("stats.rolling-week.sheets", weeklySheets.serialiseToString());
        updateRollingIntStats(weeklyPages, totalPages, timeStamp, 3, WEEKS_TO_KEEP_WEEKLY_PAGE_STATS);
        attributes.setString("stats.rolling-week.pages", weeklyPages.serialiseToString());
        updateRollingIntStats(monthlySheets, totalSheets, timeStamp, 2, MONTHS_TO_KEEP_MONTHLY_SHEET_STATS);
        attributes.setString("stats.rolling-month.sheets", monthlySheets.serialiseToString());
        updateRollingIntStats(monthlyPages, totalPages, timeStamp, 2, MONTHS_TO_KEEP_MONTHLY_PAGE_STATS);
        attributes.setString("stats.rolling-month.pages", monthlyPages.serialiseToString());
        updateRollingDoubleStats(monthlyCosts, totalCost, timeStamp, 2, MONTHS_TO_KEEP_MONTHLY_COST_STATS);
        attributes.setString("stats.rolling-month.costs", monthlyCosts.serialiseToString());
    }
}
