/*
 * Builds one month's printing report. The constructor derives a UTC month label from a start date.
 * Each addPrinter call turns a usage row into PrinterTotals, appends it to printers and adds its
 * counts into the shared totals, so totals always equal the sum of the list.
 */
package biz.brarorex.pcng.service.grows;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class GrowsReport {
    public String period;
    public MonthlyTotals totals = new MonthlyTotals();
    public ArrayList<PrinterTotals> printers = new ArrayList<PrinterTotals>();

    public GrowsReport(Date start) {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar c = Calendar.getInstance(utc);
        c.setTime(start);
        c.add(Calendar.DAY_OF_MONTH,10);       // move well into the month before reading it in UTC
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        // Calendar.MONTH is zero-based, hence the +1; the label is always the first of the month
        // at midnight UTC.
        period = String.format("%04d-%02d-01T00:00:00Z",year,month);
    }

    public void addPrinter(final Object[] usage, double sheetsPerTree) {
        PrinterTotals pt = new PrinterTotals(usage, sheetsPerTree);
        printers.add(pt);
        totals.addPrinter(pt);
    }



    // A simple class used for adding up the totals and system counts
    public static class MonthlyTotals {

        public long pages;
        public long sheets;
        public long jobs;
        public long activePrinters;

        public double trees;

        public MonthlyTotals() {
        }

        public void addPrinter(PrinterTotals pt) {
            this.pages += pt.pages;
            this.sheets += pt.sheets;
            this.jobs += pt.jobs;
            // Counts every added printer, so adding the same row twice counts it twice.
            this.activePrinters += 1;

            this.trees += pt.trees;
        }
    }

    public static class PrinterTotals {
        public String id;
        public String name;

        public long pages;
        public long sheets;
        public long activeUsers;
        public long jobs;

        public double trees;

        /**
         * Row layout: 0 is an id of any type, 1 the name, 2 to 5 pages, sheets, activeUsers and
         * jobs as Long; a null or non-Long count throws.
         */
        public PrinterTotals(final Object[] usage, double sheetsPerTree) {
            id = String.valueOf(usage[0]);

            name = (String) usage[1];

            pages = (Long) usage[2];
            sheets = (Long) usage[3];
            activeUsers = (Long) usage[4];
            jobs = (Long) usage[5];

            // Floating-point division: 5000 sheets at 10000.0 sheets per tree gives 0.5.
            trees = sheets / sheetsPerTree;
        }

    }

}
