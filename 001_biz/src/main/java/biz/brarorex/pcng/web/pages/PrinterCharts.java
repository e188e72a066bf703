/*
 * Page that charts usage for a user-chosen set of printers over a chosen history window. It draws
 * three charts: pages per printer as a pie, daily pages as a time series, and average pages per
 * job as a horizontal bar chart. On first render the selection is seeded with non-template
 * physical printers, all marked selected. Each chart comes from an inner provider object built on
 * request. A provider reads the page's current selection and history window only when getChart
 * runs, so they must already be bound. getExistingPrinter raises IllegalStateException when a
 * selected id no longer resolves, which aborts the pie and bar charts.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.web.components.SelectablePrinterList;
import biz.brarorex.pcng.web.components.SelectablePrinterList.SelectablePrinter;
import biz.brarorex.pcng.web.services.IChartProvider;
import biz.brarorex.pcng.web.util.ChartUtils;
import biz.brarorex.pcng.web.util.HistoryDaysEnum;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.DeviceType;

import java.awt.Font;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PrinterCharts extends BasePaperCutPage implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(PrinterCharts.class);
    /**
     * Passed as the last argument of the default printer query in getDefaultPrinterList.
     */
    private static final int DEFAULT_SELECTION_NUMBER = 10;
    
    public abstract PrinterManager getPrinterManager();

    public abstract UsageLogManager getUsageLogManager();

    public abstract List<SelectablePrinter> getSelectablePrinterList();
    public abstract void setSelectablePrinterList(List<SelectablePrinter> printerList);

    /**
     * Converted to a day count with HistoryDaysEnum.toDaysAsInt wherever a chart needs the window.
     */
    public abstract HistoryDaysEnum getHistoryDays();
    
    public void pageBeginRender(PageEvent event) {
        // Seeded only while the list is null, so an existing list and the user's checkbox choices
        // are kept.
        if ( getSelectablePrinterList() == null ) {
            setSelectablePrinterList( getDefaultPrinterList() );
        }
    }

    /**
     * A new provider per call; it holds no data of its own and reads the page state when its chart
     * is built.
     */
    public IChartProvider getUtilizationChartProvider() {
        return new PrinterUtilizationChartProvider();
    }
    
    public String getUtilizationChartTitle() {
        return getMessage("TITLE_UTILIZATION");
    }

    public IChartProvider getTrendChartProvider() {
        return new PrinterTrendChartProvider();
    }
    
    public String getTrendChartTitle() {
        return getMessage("TITLE_USE_TREND");
    }
    
    public IChartProvider getAverageJobSizeChartProvider() {
        return new AverageJobSizeChartProvider();
    }
    
    public String getAverageJobSizeChartTitle() {
        return getMessage("TITLE_AVERAGE_JOB_SIZE");
    }
    
    public IPropertySelectionModel getHistoryDaysSelectionModel() {
        return new LocalizedEnumPropertySelectionModel(HistoryDaysEnum.getEnumList(), getLocale());
    }
    
    /**
     * Only logs the selected printer names at debug level; the selection itself is bound to the
     * list by the form.
     */
    public void formSubmit(IRequestCycle cycle) {
        if ( logger.isDebugEnabled() ) {
            getSelectablePrinterList()
                    .stream()
                    .filter(SelectablePrinterList.SelectablePrinter::isSelected)
                    .forEach(sp -> logger.debug(sp.getDisplayName()));
        }
    }

    public List<SelectablePrinter> getDefaultPrinterList() {
        // Template printers are excluded; every printer returned is wrapped as already selected.
        final PrinterFilter pf = new PrinterFilter();
        pf.setIncludeTemplate(false);
        return getPrinterManager()
                .findBasicDevicesOfType(DeviceType.anyPhysicalPrinter(), pf, "", false, 0, DEFAULT_SELECTION_NUMBER)
                .stream()
                .map(p -> new SelectablePrinter(p, true, getLocale()))
                .collect(Collectors.toList());
    }
    
    /**
     * Builds one time series per selected printer from its daily page history, newest day first.
     */
    public class PrinterTrendChartProvider implements IChartProvider {
        protected PrinterTrendChartProvider() {
        }
        
        @Override
        public JFreeChart getChart() {
            final TimeSeriesCollection tsc = new TimeSeriesCollection();

            for (final SelectablePrinter sp : getSelectedPrinters()) {
                final Printer printer = getPrinterManager().getPrinterById(sp.getId());
                final int days = HistoryDaysEnum.toDaysAsInt(getHistoryDays());
                // The array is read newest first: its first entry is dated today and each next one
                // a day earlier. With [5, 7, 2], today gets 5, yesterday 7 and the day before 2.
                final Integer[] history = getPrinterManager().getDailyPagesHistory(printer, days);
                final TimeSeries timeSeries = new TimeSeries(printer.getDisplayName());
                
                final Calendar cal = Calendar.getInstance();
                // Truncating to midnight keeps each Day point on the calendar day rather than the
                // current time.
                cal.setTime(DateTimeUtils.truncateTime(new Date()));
                for (final Integer aHistory : history) {
                    timeSeries.add(new Day(cal.getTime()), aHistory);
                    cal.add(Calendar.DATE, -1);
                }

                tsc.addSeries(timeSeries);
            }
            
            final JFreeChart chart = ChartFactory.createTimeSeriesChart(getTrendChartTitle(), getMessage("DATE"), getMessage("PAGES"), tsc, true, false, false);
            final Font font = new Font("SansSerif", Font.PLAIN, 13);
            chart.getTitle().setFont(font);
            
            final XYPlot plot = chart.getXYPlot();
            plot.getDomainAxis().setLabelFont(font);
            plot.getRangeAxis().setLabelFont(font);
            // Page counts are whole numbers, so the range axis uses integer ticks only.
            plot.getRangeAxis().setStandardTickUnits(NumberAxis.createIntegerTickUnits());
                        
            // The axis locale is set first and the shared date format is then forced onto it,
            // which assumes the domain axis is a DateAxis.
            ChartUtils.setDateValueAxisLocaleToUSLocale(plot.getDomainAxis());
            ((DateAxis)plot.getDomainAxis()).setDateFormatOverride( ChartUtils.DATE_FORMAT );
            
            chart.getLegend().setItemFont(font);
            plot.getRangeAxis().setTickLabelFont(font);
            plot.getDomainAxis().setTickLabelFont(font);   
            
            ChartUtils.formatCommonChartElements(chart);
            
            return chart;
        }

    }
    
    /**
     * Pie of total pages per selected printer within the history window.
     */
    public class PrinterUtilizationChartProvider implements IChartProvider {
        protected PrinterUtilizationChartProvider() {
        }
        
        @Override
        public JFreeChart getChart() {
            final DefaultPieDataset piedataset = new DefaultPieDataset();

            for (final SelectablePrinter sp : getSelectedPrinters() ) {
                final Printer printer = getExistingPrinter(sp);
                logger.debug("Adding printer data: {} : {}", printer.getDisplayName(), printer.getPrintStatistics().getTotalPages());

                final PrinterUsageLogFilter filter = new PrinterUsageLogFilter();
                filter.setPrinter(printer);

                final Date dateNow = new Date();
                final Calendar cal = Calendar.getInstance();
                cal.setTime(dateNow);
                final int days = HistoryDaysEnum.toDaysAsInt(getHistoryDays());
                // The lower bound is midnight of the day N days back: 7 days at 15:00 on a
                // Wednesday gives the previous Wednesday 00:00. Only YESTERDAY also sets an upper
                // bound, the end of yesterday.
                cal.add(Calendar.DATE, -days);
                filter.setMinDate(DateTimeUtils.truncateTime(cal.getTime()));

                if (getHistoryDays() == HistoryDaysEnum.YESTERDAY) {
                    filter.setMaxDate(DateTimeUtils.getEndOfYesterday(dateNow));
                }

                final int pages = getUsageLogManager().getPrintLogsTotalPageSummary(filter);
                // Slices are keyed by display name.
                piedataset.setValue(printer.getDisplayName(), pages);
            }
            
            final JFreeChart chart = ChartFactory.createPieChart(getUtilizationChartTitle(), piedataset, true, false, false);
            final Font font = new Font("SansSerif", Font.PLAIN, 13);
            chart.getTitle().setFont(font);

            final PiePlot pieplot = (PiePlot) chart.getPlot();
            pieplot.setNoDataMessage(getMessage("NO_DATA"));
            pieplot.setCircular(true);
            // Printers with zero pages get no slice; if nothing remains, the NO_DATA message is
            // drawn instead.
            pieplot.setIgnoreZeroValues(true);

            ChartUtils.formatCommonChartElements(chart);
            
            return chart;
        }

    }
    
    /**
     * Shared by the pie chart, the bar chart and the server-name check. It fails with
     * IllegalStateException naming the id rather than returning null.
     */
    Printer getExistingPrinter(final SelectablePrinter sp) {
        final Printer printer = getPrinterManager().getPrinterById(sp.getId());
        Preconditions.checkState(printer != null, "Printer with id '%s' cannot be found", sp.getId());
        return printer;
    }

    /**
     * Horizontal bars of average pages per job, one bar per selected printer, all in a single
     * series.
     */
    public class AverageJobSizeChartProvider implements IChartProvider {
        protected AverageJobSizeChartProvider() {
        }
        
        @Override
        public JFreeChart getChart() {
            final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
            final List<SelectablePrinter> selectedPrinters = getSelectedPrinters();
            // Computed once before the loop, so every bar label uses the same naming style.
            final Boolean isServerNameSame = isServerNameSame(selectedPrinters);
            for (final SelectablePrinter sp : selectedPrinters) {
                final Printer printer = getExistingPrinter(sp);

                logger.debug("Adding printer data: {} : {}", printer.getDisplayName(), printer.getPrintStatistics().getTotalPages());

                final PrinterUsageLogFilter filter = new PrinterUsageLogFilter();
                filter.setPrinter(printer);

                final Date dateNow = new Date();
                final Calendar cal = Calendar.getInstance();
                cal.setTime(dateNow);
                final int days = HistoryDaysEnum.toDaysAsInt(getHistoryDays());
                cal.add(Calendar.DATE, -days);
                filter.setMinDate(DateTimeUtils.truncateTime(cal.getTime()));
                if (getHistoryDays() == HistoryDaysEnum.YESTERDAY) {
                    filter.setMaxDate(DateTimeUtils.getEndOfYesterday(dateNow));
                }

                final double avgPagesPerDoc = getUsageLogManager().getPrintLogsAvgPagesPerDoc(filter);
                // When all printers share a server, labels use the bare printer name; otherwise
                // the shortened display name is used.
                if (isServerNameSame) {
                    dataset.addValue(avgPagesPerDoc, "average", printer.getPrinterName());
                } else {
                    dataset.addValue(avgPagesPerDoc, "average", printer.getShortenedDisplayName());
                }
            }

            // Legend is turned off because the single "average" series needs no key.
            final JFreeChart chart = ChartFactory.createBarChart(getAverageJobSizeChartTitle(), getMessage("PRINTERS"), getMessage("AVERAGE_PAGES_PER_JOB"), dataset,
                                                                 PlotOrientation.HORIZONTAL, false, false, false);

            final Font font = new Font("SansSerif", Font.PLAIN, 13);
            chart.getTitle().setFont(font);

            chart.getCategoryPlot().getDomainAxis().setLabelFont(font);
            chart.getCategoryPlot().getRangeAxis().setLabelFont(font);

            ChartUtils.formatCommonChartElements(chart);

            return chart;
        }
    }

    @Nonnull
    private Boolean isServerNameSame(final List<SelectablePrinter> selectedPrinters) {
        boolean isServerNameSame = true;
        String previousServerName = null;
        for (final SelectablePrinter sp : selectedPrinters) {
            final String serverName = getExistingPrinter(sp).getServerName();
            if (previousServerName == null) {
                previousServerName = serverName;
            } else if (!previousServerName.equals(serverName)) {
                isServerNameSame = false;
                break;
            }
        }
        return isServerNameSame;
    }

    private List<SelectablePrinter> getSelectedPrinters() {
        // Filters the current list on every call, so each chart sees the selection as it stands
        // when built.
        return getSelectablePrinterList().stream().filter(SelectablePrinter::isSelected).collect(Collectors.toList());
    }
}
