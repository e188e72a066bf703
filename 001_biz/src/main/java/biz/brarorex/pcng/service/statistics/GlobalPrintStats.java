/*
 * Keeps system-wide print counts in string and integer settings held by ConfigManager. Each
 * updateStats call reloads six rolling series (daily, weekly and monthly pages, weekly and monthly
 * sheets, monthly cost) from their settings keys and adds the new job to each through the
 * superclass helpers. It then writes every series back and increments running page and sheet
 * totals. Counters for grayscale pages and duplex sheet savings live under separate keys and are
 * updated apart from the rolling series, through updateConversionStats.
 */
package biz.brarorex.pcng.service.statistics;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.impl.RollingStatsUtils;

import java.util.Calendar;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Add the printer usage details to the rolling statistics for the whole print system.
 */
@Component
public class GlobalPrintStats extends PrintStatistics {
    /**
     * Retention lengths used both when parsing a series and when rolling it forward, each counted
     * in the unit of its own series (days, weeks or months).
     */
    static final int DAYS_TO_KEEP_DAILY_PAGES_STATS = 40;
    static final int WEEKS_TO_KEEP_WEEKLY_PAGES_STATS = 5;
    static final int MONTHS_TO_KEEP_MONTHLY_PAGES_STATS = 4;
    static final int WEEKS_TO_KEEP_WEEKLY_SHEETS_STATS = 5;
    static final int MONTHS_TO_KEEP_MONTHLY_SHEETS_STATS = 4;
    static final int MONTHS_TO_KEEP_MONTHLY_COSTS_STATS = 4;

    /**
     * These fields are null until readStatistics runs and are replaced on every update, so the
     * settings store, not these fields, holds the lasting state.
     */
    private RollingStatsUtils.RollingIntStats dayPages;
    private RollingStatsUtils.RollingIntStats weekPages;
    private RollingStatsUtils.RollingIntStats monthPages;
    private RollingStatsUtils.RollingIntStats weekSheets;
    private RollingStatsUtils.RollingIntStats monthSheets;
    private RollingStatsUtils.RollingDoubleStats monthCosts;

    private final ConfigManager configManager;

    @Autowired
    public GlobalPrintStats(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Rebuilds every series from its serialised settings string; the period and retention passed
     * here tell the parser how to read and trim the stored values.
     */
    private void readStatistics() {
        dayPages = RollingStatsUtils.parseIntStats(
                configManager.getString("print.stats.rolling-day.pages"),
                RollingStatsUtils.Period.Daily,
                DAYS_TO_KEEP_DAILY_PAGES_STATS);

        weekPages = RollingStatsUtils.parseIntStats(
                configManager.getString("print.stats.rolling-week.pages"),
                RollingStatsUtils.Period.Weekly,
                WEEKS_TO_KEEP_WEEKLY_PAGES_STATS);

        monthPages = RollingStatsUtils.parseIntStats(
                configManager.getString("print.stats.rolling-month.pages"),
                RollingStatsUtils.Period.Monthly,
                MONTHS_TO_KEEP_MONTHLY_PAGES_STATS);

        weekSheets = RollingStatsUtils.parseIntStats(
                configManager.getString("print.stats.rolling-week.sheets"),
                RollingStatsUtils.Period.Weekly,
                WEEKS_TO_KEEP_WEEKLY_PAGES_STATS);

        monthSheets = RollingStatsUtils.parseIntStats(
                configManager.getString("print.stats.rolling-month.sheets"),
                RollingStatsUtils.Period.Monthly,
                MONTHS_TO_KEEP_MONTHLY_PAGES_STATS);

        // Add monthly cost stats
        monthCosts = RollingStatsUtils.parseDoubleStats(
                configManager.getString("print.stats.rolling-month.cost"),
                RollingStatsUtils.Period.Monthly,
                MONTHS_TO_KEEP_MONTHLY_COSTS_STATS);
    }

    /**
     * Updates the statistics of all printer usage for the whole print system.
     * @param pages - the number of pages being updated into the statistics
     * @param sheets - the number of sheets being updated into the statistics
     * @param cost - the cost of pages being updated into the statistics
     */
    @Transactional
    @Override
    public synchronized void updateStats(int pages, int sheets, double cost, long timestamp) {
        // Reloading first fills the fields, which are null before the first call, and starts each
        // update from the persisted values; synchronized stops two calls on this instance from
        // interleaving their read, update and write of the same keys.
        readStatistics();
        // The Calendar field sets each series' bucket size: DAY_OF_YEAR for daily, WEEK_OF_YEAR
        // for weekly and MONTH for monthly, each paired with its matching retention.
        updateRollingIntStats(dayPages, pages, timestamp, Calendar.DAY_OF_YEAR, DAYS_TO_KEEP_DAILY_PAGES_STATS);
        updateRollingIntStats(weekPages, pages, timestamp, Calendar.WEEK_OF_YEAR, WEEKS_TO_KEEP_WEEKLY_PAGES_STATS);
        updateRollingIntStats(weekSheets, sheets, timestamp, Calendar.WEEK_OF_YEAR, WEEKS_TO_KEEP_WEEKLY_SHEETS_STATS);
        updateRollingIntStats(monthPages, pages, timestamp, Calendar.MONTH, MONTHS_TO_KEEP_MONTHLY_PAGES_STATS);
        updateRollingIntStats(monthSheets, sheets, timestamp, Calendar.MONTH, MONTHS_TO_KEEP_MONTHLY_SHEETS_STATS);
        updateRollingDoubleStats(monthCosts, cost, timestamp, Calendar.MONTH, MONTHS_TO_KEEP_MONTHLY_COSTS_STATS);
        // Writing back only after all six series are updated means the settings receive every
        // series from the same call.
        updateConfigManager(pages, sheets);
    }

    /**
     * Updates the config manager with the latest rolling values for all keys
     * @param pages - the number of pages being updated into the statistics
     * @param sheets - the number of sheets being updated into the statistics
     */
    private void updateConfigManager(int pages, int sheets) {
        configManager.setString("print.stats.rolling-day.pages", dayPages.serialiseToString());
        configManager.setString("print.stats.rolling-week.pages", weekPages.serialiseToString());
        configManager.setString("print.stats.rolling-month.pages", monthPages.serialiseToString());
        configManager.setString("print.stats.rolling-week.sheets", weekSheets.serialiseToString());
        configManager.setString("print.stats.rolling-month.sheets", monthSheets.serialiseToString());
        configManager.setString("print.stats.rolling-month.cost", monthCosts.serialiseToString());

        // Each total defaults to 0 when its key is absent, so the first update stores just this
        // job's pages or sheets.
        configManager.setInteger("print.stats.total.pages",
                configManager.getInteger("print.stats.total.pages", 0) + pages);
        configManager.setInteger("print.stats.total.sheets",
                configManager.getInteger("print.stats.total.sheets", 0) + sheets);
    }

    /**
     * @return total number of pages converted to duplex
     */
    public long getTotalPagesConvertedToDuplex() {
        // Reads the duplex counter, which updateConversionStats stores as sheets saved rather than
        // pages; the int setting is widened to long.
        return configManager.getInteger("print.stats.total.sheets.saved.duplex.settings", 0);
    }

    /**
     * @return total number of pages converted to grayscale
     */
    public long getTotalPagesConvertedToGrayscale() {
        return configManager.getInteger("print.stats.total.pages.converted.grayscale.settings", 0);
    }

    /**
     * Adds the grayscale page count unchanged, but for duplex adds the sheets saved: pages minus
     * ceil(pages / 2), which equals pages / 2 rounded down.
     */
    public void updateConversionStats(int pagesConvertedToDuplex, int pagesConvertedToGrayscale) {
        configManager.setInteger(
                "print.stats.total.pages.converted.grayscale.settings",
                configManager.getInteger("print.stats.total.pages.converted.grayscale.settings", 0) +
                        pagesConvertedToGrayscale);
        // Example: 5 duplex pages need 5/2 + 5%2 = 3 sheets instead of 5, so 2 is added; 1 page
        // adds 0, and 0 pages adds 0.
        configManager.setInteger(
                "print.stats.total.sheets.saved.duplex.settings",
                configManager.getInteger("print.stats.total.sheets.saved.duplex.settings", 0) +
                        pagesConvertedToDuplex - (pagesConvertedToDuplex / 2 + pagesConvertedToDuplex % 2));
    }
}
