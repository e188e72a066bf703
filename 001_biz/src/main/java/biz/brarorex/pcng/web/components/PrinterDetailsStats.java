/*
 * Builds the data for a printer's statistics view over a selectable number of past days. Before
 * each render, prepareForRender turns the chosen history length into a start date, loads a usage
 * summary through the usage log manager and hands it back through the abstract setter. The nested
 * chart provider takes a separate path. It asks the printer manager for daily page counts over the
 * same number of days and plots them as bars against dates, counting back from today. Both paths
 * read the printer and the history length from the component's abstract getters.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.reports.PrinterUsageSummaryStatistics;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.web.services.IChartProvider;
import biz.brarorex.pcng.web.util.ChartUtils;
import biz.brarorex.pcng.web.util.HistoryDaysEnum;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import java.awt.Font;
import java.util.Calendar;
import java.util.Date;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PrinterDetailsStats extends BaseComponent {

    private static final Logger logger = LoggerFactory.getLogger(PrinterDetailsStats.class);

    public abstract HistoryDaysEnum getHistoryDays();

    public abstract Printer getPrinter();

    public abstract UsageLogManager getUsageLogManager();

    public abstract PrinterManager getPrinterManager();

    public abstract void setPrinterUsageSummaryStatistics(PrinterUsageSummaryStatistics summaryStats);

    public IPropertySelectionModel getHistoryDaysSelectionModel() {
        // A new model is built on each call, with labels in the current locale.
        return new LocalizedEnumPropertySelectionModel(HistoryDaysEnum.getEnumList(), getLocale());
    }

    public void formSubmit(IRequestCycle cycle) {

    }

    protected void prepareForRender(IRequestCycle cycle) {
        super.prepareForRender(cycle);
        // Without a printer no filter can be built, so the method logs and returns before loading
        // statistics, and the summary setter is not called for this render.
        if (getPrinter() == null) {
            logger.error("No printer supplied to component");
            return;
        }

        PrinterUsageLogFilter filter = new PrinterUsageLogFilter();
        filter.setPrinter(getPrinter());

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int days = HistoryDaysEnum.toDaysAsInt(getHistoryDays());
        // The start date is now minus the selected number of days, and Calendar rolls across month
        // ends. For example, 7 days back from the 3rd gives the last week of the previous month,
        // and that date then passes through truncateTime.
        cal.add(Calendar.DATE, -days);
        filter.setMinDate(DateTimeUtils.truncateTime(cal.getTime()));

        PrinterUsageSummaryStatistics stats = getUsageLogManager().getPrintLogsDetailedSummary(filter);

        setPrinterUsageSummaryStatistics(stats);
    }

    public String getTableTitle() {
        int days = HistoryDaysEnum.toDaysAsInt(getHistoryDays());
        return format("TITLE_STATISTICS", getPrinter().getDisplayName(), Integer.toString(days));
    }

    public IChartProvider getChartProvider() {
        return new HistoryChartProvider();
    }

    public String getChartTitle() {
        return format("TITLE_USE_HISTORY", getPrinter().getPrinterName());
    }

    public class HistoryChartProvider implements IChartProvider {

        protected HistoryChartProvider() {

        }

        public JFreeChart getChart() {
            int days = HistoryDaysEnum.toDaysAsInt(getHistoryDays());
            // The loop below treats history[0] as today's page count and each later element as one
            // day earlier.
            Integer[] history = getPrinterManager().getDailyPagesHistory(getPrinter(), days);
            TimeSeries series = new TimeSeries("history", "day", "pages", Day.class);
            Calendar cal = Calendar.getInstance();
            cal.setTime(DateTimeUtils.truncateTime(new Date()));
            // Each step moves the calendar back one day, so every Day added is distinct; a
            // TimeSeries rejects a second value for the same period. With 3 entries, the bars fall
            // on today, yesterday and the day before.
            for (int i = 0; i < history.length; i++) {
                series.add(new Day(cal.getTime()), history[i]);
                cal.add(Calendar.DATE, -1);
            }

            // Passing true for the date-axis flag makes the domain axis a DateAxis, which the cast
            // further down relies on.
            JFreeChart chart = ChartFactory.createXYBarChart(PrinterDetailsStats.this.getChartTitle(),
                PrinterDetailsStats.this.getMessage("DAY"), true, PrinterDetailsStats.this.getMessage("PAGES"),
                new TimeSeriesCollection(series), PlotOrientation.VERTICAL, false, false, false);

            Font font = new Font("SansSerif", Font.PLAIN, 13);

            chart.getTitle().setFont(font);
            XYPlot plot = chart.getXYPlot();
            plot.getDomainAxis().setLabelFont(font);
            plot.getRangeAxis().setLabelFont(font);

            plot.getDomainAxis().setTickLabelFont(font);
            // Integer tick units keep the page-count axis from showing fractional steps.
            plot.getRangeAxis().setStandardTickUnits(NumberAxis.createIntegerTickUnits());

            plot.getRenderer().setSeriesPaint(0, ChartUtils.LINE_COLOR);

            ChartUtils.setDateValueAxisLocaleToUSLocale(plot.getDomainAxis());
            // The shared date format is applied only when more than two days are plotted, so one
            // or two bars keep the axis's default labels.
            if (history.length > 2) {
                ((DateAxis) plot.getDomainAxis()).setDateFormatOverride(ChartUtils.DATE_FORMAT);
            }

            ChartUtils.formatCommonChartElements(chart);

            return chart;
        }
    }
}
