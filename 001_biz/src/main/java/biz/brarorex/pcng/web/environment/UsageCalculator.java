package biz.brarorex.pcng.web.environment;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.PrintStatistics;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.impl.RollingStatsUtils;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.annotation.CheckForNull;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Calculator for usage statistics and environmental impact.
 * Instances are created via static factory methods.
 */
public class UsageCalculator {

    private final int numUsers;
    private final RollingStatsUtils.RollingIntStats orgWeeklySheets;
    private final RollingStatsUtils.RollingIntStats orgMonthlySheets;
    private final RollingStatsUtils.RollingDoubleStats orgMonthlyCosts;
    private final RollingStatsUtils.RollingIntStats myWeeklySheets;
    private final RollingStatsUtils.RollingIntStats myMonthlySheets;
    private final RollingStatsUtils.RollingDoubleStats myMonthlyCosts;

    private final Date installDate;
    private final int orgAllTimeSheets;
    private final ConfigManager cm;
    private final CreditUtilities cu;
    private final int orgErasedSheets;
    private final User user;
    private final Locale locale;

    /**
     * Private constructor - use factory methods to construct.
     */
    private UsageCalculator(final User user,
                            final int numUsers,
                            final ConfigManager cm,
                            final CreditUtilities cu,
                            final Locale locale,
                            final int orgAllTimeSheets,
                            final Date installDate,
                            final RollingStatsUtils.RollingIntStats orgWeeklySheets,
                            final RollingStatsUtils.RollingIntStats orgMonthlySheets,
                            final RollingStatsUtils.RollingDoubleStats orgMonthlyCosts,
                            final int orgErasedSheets,
                            final RollingStatsUtils.RollingIntStats myWeeklySheets,
                            final RollingStatsUtils.RollingIntStats myMonthlySheets,
                            final RollingStatsUtils.RollingDoubleStats myMonthlyCosts) {
        this.user = user;
        this.numUsers = numUsers;
        this.cm = cm;
        this.cu = cu;
        this.locale = locale;
        this.installDate = installDate;
        this.orgAllTimeSheets = orgAllTimeSheets;
        this.orgWeeklySheets = orgWeeklySheets;
        this.orgMonthlySheets = orgMonthlySheets;
        this.orgMonthlyCosts = orgMonthlyCosts;
        this.orgErasedSheets = orgErasedSheets;
        this.myWeeklySheets = myWeeklySheets;
        this.myMonthlySheets = myMonthlySheets;
        this.myMonthlyCosts = myMonthlyCosts;
    }

    /**
     * Static factory method to construct from config.
     */
    public static UsageCalculator construct(final ConfigManager cm,
                                            final CreditUtilities creditUtilities,
                                            final User user,
                                            final Locale l,
                                            final int orgErasedSheets) {
        final int users = cm.getInteger("stats.user-count", 1);

        Attributes<UserAttribute> attr = user.getAttributes();

        return new UsageCalculator(user,
            Math.max(1, users),
            cm,
            creditUtilities,
            l,
            cm.getInteger("print.stats.total.sheets", 0),
            cm.getInstallDate(),
            RollingStatsUtils.parseIntStats(cm.getString("print.stats.rolling-week.sheets"),
                RollingStatsUtils.Period.Weekly, 5),
            RollingStatsUtils.parseIntStats(cm.getString("print.stats.rolling-month.sheets"),
                RollingStatsUtils.Period.Monthly, 4),
            RollingStatsUtils.parseDoubleStats(cm.getString("print.stats.rolling-month.cost"),
                RollingStatsUtils.Period.Monthly, 4),
            orgErasedSheets,
            RollingStatsUtils.parseIntStats(attr.getString("stats.rolling-week.sheets", ""),
                RollingStatsUtils.Period.Weekly, 5),
            RollingStatsUtils.parseIntStats(attr.getString("stats.rolling-month.sheets", ""),
                RollingStatsUtils.Period.Monthly, 4),
            RollingStatsUtils.parseDoubleStats(attr.getString("stats.rolling-month.costs", ""),
                RollingStatsUtils.Period.Monthly, 4)
        );
    }

    /**
     * Generates random usage data for demo mode.
     *
     * @param r Random number generator
     * @param count Number of periods to generate
     * @param lowBound Lowest sheets
     * @param highBound Highest sheets (inclusive).
     *
     * @return A list of values, one for each period
     */
    private static List<Integer> genUsage(final Random r,
                                          final int count,
                                          final int lowBound,
                                          final int highBound) {
        List<Integer> l = Lists.newArrayList();
        for (int i = 0; i < count; i++) {
            // The +1 makes highBound inclusive. For example, 15..75 calls nextInt(61), which
            // yields 15 through 75.
            l.add(lowBound + r.nextInt(highBound - lowBound + 1));
        }
        return l;
    }

    /**
     * Sums all values in a list.
     */
    private static int sum(final List<Integer> l) {
        int sum = 0;
        for (int integer : l) {
            sum += integer;
        }
        return sum;
    }

    /**
     * Converts sheet counts to cost estimates for demo mode.
     */
    private static List<Double> demoSheetsToCost(final List<Integer> l) {
        List<Double> r = Lists.newArrayList();
        for (int integer : l) {
            // The per-sheet rate is a fixed demo figure and does not come from configuration.
            r.add(integer * 0.117); // Estimated cost per sheet
        }
        return r;
    }

    /**
     * Formats an integer according to locale.
     */
    public String fmtInt(final int i) {
        return Formatter.formatInteger(i, locale);
    }

    /**
     * Formats a double with specified decimal places.
     */
    public String fmtDouble(final double d, final int decimals) {
        return Formatter.formatNumber(d, decimals, locale);
    }

    /**
     * Formats a currency amount.
     */
    public String fmtCurrency(final double d) {
        // Follows the calculator's locale, like the other figures
        return cu.formatCost(d, locale);
    }

    public Locale getLocale() {
        return locale;
    }

    public User getUser() {
        return user;
    }

    public Date getInstallDate() {
        return installDate;
    }

    public int getOrgAllTimeSheets() {
        return orgAllTimeSheets;
    }

    public int getOrgErasedSheets() {
        return orgErasedSheets;
    }

    /**
     * Computes a star rating based on usage compared to the org's average.
     *
     * @return Number of stars (1-5) or null if no sheets were printed in the last complete week
     */
    @CheckForNull
    public Integer computeStars() {
        final int mySheets = getLastCompleteInt(myWeeklySheets.getStats());
        final int totSheets = getLastCompleteInt(orgWeeklySheets.getStats());
        if (mySheets > 0) {
            // numUsers is at least 1 in construct and 1000 in demo mode, so this division cannot
            // divide by zero.
            final int avgSheets = totSheets / numUsers;
            // avgSheets comes from integer division, so it rounds down. With 1000 org sheets over
            // 10 users it is 100, and 300+ gives 1 star, 101–299 gives 2, 67–100 gives 3, 34–66
            // gives 4, and 1–33 gives 5. If the org printed fewer sheets than there are users,
            // avgSheets is 0 and every positive count gets 1 star.
            if (mySheets >= avgSheets * 3) {
                return 1;
            }
            if (mySheets > avgSheets) {
                return 2;
            }
            if (mySheets > avgSheets / 1.5) {
                return 3;
            }
            if (mySheets > avgSheets / 3) {
                return 4;
            }
            return 5;
        } else {
            return null;
        }
    }

    /**
     * Returns CO2 grams produced per sheet printed.
     */
    public double co2GramsPerSheet() {
        return cm.getDouble("environment.co2-grams-per-sheet");
    }

    /**
     * Returns bulb hours per sheet printed.
     */
    public double bulbHoursPerSheet() {
        // Dividing watt-hours by 60 converts them to hours of a 60 W bulb. For example, 6 Wh per
        // sheet gives 0.1 bulb-hours.
        return cm.getDouble("environment.watt-hours-per-sheet") / 60;
    }

    /**
     * Returns sheets per tree ratio.
     */
    public double sheetsPerTree() {
        // This defaults to 1 when unset, but a configured 0 is still possible, so the callers
        // check for zero.
        return cm.getDouble("environment.sheets-per-tree", 1d);
    }

    /**
     * Returns my last complete week printing sheets count.
     */
    public int getMyLastCompleteWeekSheets() {
        return getLastCompleteInt(myWeeklySheets.getStats());
    }

    /**
     * Returns how many trees I am using in a year at current rate (if no change).
     */
    public double getMyTreesAtCurrentRate() {
        final double sheetsPerTree = sheetsPerTree();
        // This extrapolates the last complete week over 52 weeks. At 50 sheets a week that is 2600
        // a year, and with 8000 sheets per tree about 0.33 trees.
        final double myAnnualSheets = getMyLastCompleteWeekSheets() * 52;
        // A configured ratio of 0 would otherwise divide by zero, so 0 is returned instead.
        if (sheetsPerTree != 0) {
            return myAnnualSheets / sheetsPerTree;
        } else {
            return 0;
        }
    }

    /**
     * Returns how many kgs of CO2 I am causing in a year at current rate (if no change).
     */
    public double getMyCO2KgAtCurrentRate() {
        final double gramsPerSheet = co2GramsPerSheet();
        final double myAnnualSheets = getMyLastCompleteWeekSheets() * 52;

        // At 5 g per sheet and 2600 sheets a year this gives 13 kg.
        return (gramsPerSheet * myAnnualSheets) / 1000 /* convert gram to kg */;
    }

    /**
     * Returns how many 60W bulbs I could keep on with power generated at current rate (one year).
     */
    public int getMyBulbsAtCurrentRate() {
        final double bulbsPerSheet = bulbHoursPerSheet();
        final double myAnnualSheets = getMyLastCompleteWeekSheets() * 52;
        // The cast truncates, so a fractional bulb count is dropped rather than rounded.
        return (int) (bulbsPerSheet * myAnnualSheets);
    }

    /**
     * Returns how many trees the org is using in a year at current rate (if no change).
     */
    public double getTotalTreesAtCurrentRate() {
        final double sheetsPerTree = sheetsPerTree();
        final double totAnnualSheets = getLastCompleteInt(orgWeeklySheets.getStats()) * 52;
        if (sheetsPerTree != 0) {
            return totAnnualSheets / sheetsPerTree;
        } else {
            return 0;
        }
    }

    /**
     * Returns how many kgs of CO2 the org is causing in a year at current rate (if no change).
     */
    public double getTotalCO2KgAtCurrentRate() {
        final double gramsPerSheet = co2GramsPerSheet();
        final double totAnnualSheets = getLastCompleteInt(orgWeeklySheets.getStats()) * 52;

        return (gramsPerSheet * totAnnualSheets) / 1000 /* convert gram to kg */;
    }

    /**
     * Returns how many 60W bulbs the org could keep on with power generated at current rate (one year).
     */
    public int getTotalBulbsAtCurrentRate() {
        final double bulbsPerSheet = bulbHoursPerSheet();
        final double totAnnualSheets = getLastCompleteInt(orgWeeklySheets.getStats()) * 52;
        return (int) (bulbsPerSheet * totAnnualSheets);
    }

    /**
     * Returns how many sheets I would have to print to save one tree.
     */
    public double getSheetsToSaveATree() {
        // The result is floored at 1, so a large user count cannot reduce it below one sheet.
        return Math.max(1, sheetsPerTree() / numUsers);
    }

    /**
     * Returns true if my printing is up by more than 5 sheets on last week.
     */
    public boolean myPrintingUpLastWeek() {
        // A size above 2 guarantees index 2 exists, so the fallback in get2ndLastCompleteInt is
        // never reached here.
        if (myWeeklySheets.getStats().size() > 2) {
            final int sheetsLast = getLastCompleteInt(myWeeklySheets.getStats());
            final int sheetsPrior = get2ndLastCompleteInt(myWeeklySheets.getStats());
            // A prior week of 0 is not counted as an increase. With a prior week of 10, 16 returns
            // true and 15 returns false.
            return sheetsPrior != 0 && sheetsLast > sheetsPrior + 5;
        } else {
            return false;
        }
    }

    /**
     * Returns true if my printing is down by more than 5 sheets on last week.
     */
    public boolean myPrintingDownLastWeek() {
        if (myWeeklySheets.getStats().size() > 2) {
            final int sheetsLast = getLastCompleteInt(myWeeklySheets.getStats());
            final int sheetsPrior = get2ndLastCompleteInt(myWeeklySheets.getStats());
            // A last week of 0 is not reported as a drop. With a prior week of 20, 14 returns true
            // and 15 returns false.
            return sheetsLast != 0 && sheetsLast + 5 < sheetsPrior;
        } else {
            return false;
        }
    }

    /**
     * Returns true if my printing is more than the org's average.
     */
    public boolean myPrintingMoreThanAverage() {
        final int mySheets = getLastCompleteInt(myWeeklySheets.getStats());
        // Integer division rounds the average down, so the comparison can favour "more than
        // average" by up to one sheet.
        final int avgSheets = getLastCompleteInt(orgWeeklySheets.getStats()) / numUsers;
        return mySheets > avgSheets;
    }

    /**
     * Returns true if my printing is less than the org's average.
     */
    public boolean myPrintingLessThanAverage() {
        final int mySheets = getLastCompleteInt(myWeeklySheets.getStats());
        final int avgSheets = getLastCompleteInt(orgWeeklySheets.getStats()) / numUsers;
        // A user with no sheets in the last complete week is not reported as below average.
        return mySheets != 0 && mySheets < avgSheets;
    }

    /**
     * Returns my printing for the last 4 weeks.
     *
     * @return An int[4] with the oldest week in the first element.
     */
    public int[] getMyLast4WeeksSheets() {
        return getLastXStats(myWeeklySheets, 4);
    }

    /**
     * Returns orgs printing averages for the last 4 weeks.
     *
     * @return An int[4] with the oldest week in the first element.
     */
    public int[] getOrgsLast4WeeksAverageSheets() {
        int[] r = getLastXStats(orgWeeklySheets, 4);
        for (int i = 0; i < r.length; i++) {
            // Rounding up means a small non-zero total still shows as at least 1. For example, 5
            // sheets across 1000 users gives 1, not 0.
            r[i] = (int) Math.ceil(r[i] / (double) numUsers);
        }
        return r;
    }

    /**
     * Returns the last x rolling-period stats.
     */
    private int[] getLastXStats(final RollingStatsUtils.RollingIntStats rollingStats, final int len) {
        int[] r = new int[len];
        List<Integer> stats = rollingStats.getStats();
        for (int i = 0; i < Math.min(r.length, stats.size()); i++) {
            // Index 0 of the rolling stats is the current period, so the array is filled in
            // reverse to put the oldest period first. The current, incomplete period ends up in
            // the last slot. If there are fewer periods than len, the oldest slots stay 0.
            r[r.length - 1 - i] = stats.get(i);
        }
        return r;
    }

    /**
     * Returns my current week sheet count.
     */
    public int getMyWeeklySheets() {
        return getLatestInt(myWeeklySheets.getStats());
    }

    /**
     * Returns total org current weekly sheet count.
     */
    public int getTotalWeeklySheets() {
        return getLatestInt(orgWeeklySheets.getStats());
    }

    /**
     * Returns my current month sheet count.
     */
    public int getMyMonthlySheets() {
        return getLatestInt(myMonthlySheets.getStats());
    }

    /**
     * Returns total org current monthly sheet count.
     */
    public int getTotalMonthlySheets() {
        return getLatestInt(orgMonthlySheets.getStats());
    }

    /**
     * Returns my current monthly cost for printing.
     */
    public double getMyMonthlyCost() {
        return getLatestDouble(myMonthlyCosts.getStats());
    }

    /**
     * Returns total org current monthly cost for printing.
     */
    public double getTotalMonthlyCost() {
        return getLatestDouble(orgMonthlyCosts.getStats());
    }

    /**
     * Returns the current count at index 0, or 0 if not available.
     */
    public int getLatestInt(final List<Integer> stats) {
        if (!stats.isEmpty()) {
            return stats.getFirst();
        } else {
            return 0;
        }
    }

    /**
     * Returns the last complete count. Returns index 1 if available, else index 0.
     */
    private int getLastCompleteInt(final List<Integer> stats) {
        // Index 1 holds the last complete period. With only the current period this falls back to
        // index 0, and an empty list gives 0.
        return stats.size() > 1 ? stats.get(1) : getLatestInt(stats);
    }

    /**
     * Returns the 2nd last complete count. Returns index 2 if available, else the last complete count.
     */
    private int get2ndLastCompleteInt(final List<Integer> stats) {
        return stats.size() > 2 ? stats.get(2) : getLastCompleteInt(stats);
    }

    /**
     * Returns the current count at index 0, or 0 if not available.
     */
    public double getLatestDouble(final List<Double> stats) {
        if (!stats.isEmpty()) {
            return stats.getFirst();
        } else {
            return 0;
        }
    }

    /**
     * Returns the last complete count. Returns index 1 if available, else index 0.
     */
    private double getLastCompleteDouble(final List<Double> stats) {
        return stats.size() > 1 ? stats.get(1) : getLatestDouble(stats);
    }

    /**
     * Factory method for demo mode with synthetic data.
     */
    public static UsageCalculator getDemoUsage(final ConfigManager cm,
                                               final CreditUtilities creditUtilities,
                                               final Locale l,
                                               final int orgErasedSheets) {
        User u = new User("demo");

        // The demo uses a fixed 1000 users regardless of stats.user-count, and the org ranges
        // below scale with it.
        final int users = 1000;

        // my stats
        Random r = new Random();
        RollingStatsUtils.RollingIntStats myWeeklySheets = new RollingStatsUtils.RollingIntStats(new Date(),
            RollingStatsUtils.Period.Weekly, genUsage(r, 5, 15, 75));
        RollingStatsUtils.RollingIntStats myMonthlySheets = new RollingStatsUtils.RollingIntStats(new Date(),
            RollingStatsUtils.Period.Monthly, genUsage(r, 4, 40, 300));
        myMonthlySheets.getStats().set(0, sum(myWeeklySheets.getStats())); // make coherent
        // Costs are derived only after the current month has been replaced, so that month's cost
        // matches the summed weekly sheets.
        RollingStatsUtils.RollingDoubleStats myMonthlyCosts = new RollingStatsUtils.RollingDoubleStats(new Date(),
            RollingStatsUtils.Period.Monthly, demoSheetsToCost(myMonthlySheets.getStats()));

        PrintStatistics ups = u.getPrintStatistics();
        // The reset date is set to about 540 days ago, paired with a 3600-sheet total below.
        u.getPrintStatistics().setResetDate(DateTimeUtils.addDays(new Date(), -540));

        ups.setTotalSheets(3600);

        // org's stats
        RollingStatsUtils.RollingIntStats orgWeeklySheets = new RollingStatsUtils.RollingIntStats(new Date(),
            RollingStatsUtils.Period.Weekly, genUsage(r, 5, 60 * users, 100 * users));
        RollingStatsUtils.RollingIntStats orgMonthlySheets = new RollingStatsUtils.RollingIntStats(new Date(),
            RollingStatsUtils.Period.Monthly, genUsage(r, 4, 240 * users, 1000 * users));
        orgMonthlySheets.getStats().set(0, sum(orgWeeklySheets.getStats())); // make coherent
        RollingStatsUtils.RollingDoubleStats orgMonthlyCosts = new RollingStatsUtils.RollingDoubleStats(new Date(),
            RollingStatsUtils.Period.Monthly, demoSheetsToCost(orgMonthlySheets.getStats()));

        final int monthsSinceInstall = 24;
        Date installDate = DateTimeUtils.addMonth(new Date(), -monthsSinceInstall);
        // 24 × 200 × 1000 is 4,800,000. A random uplift of up to 10% raises this to at most
        // 5,280,000.
        final int orgAllTimeSheets = (int) (monthsSinceInstall * 200 * users * (1 + r.nextDouble() * 0.1));


        return new UsageCalculator(u,
            users,
            cm,
            creditUtilities,
            l,
            orgAllTimeSheets,
            installDate,
            orgWeeklySheets,
            orgMonthlySheets,
            orgMonthlyCosts,
            orgErasedSheets,
            myWeeklySheets,
            myMonthlySheets,
            myMonthlyCosts
        );
    }

    @Override
    public String toString() {
        // Reflection includes every field, including the full rolling stats lists.
        return ToStringBuilder.reflectionToString(this, ObjectUtils.TO_STRING_STYLE);
    }
}
