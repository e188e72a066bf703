/*
 * Builds three JFreeChart charts for the printers ticked in a selectable list: a pie of pages
 * printed per printer, a time series of daily page counts, and a horizontal bar chart of average
 * pages per job. The selectable list and the chosen history period are page properties that all
 * three providers share. pageBeginRender seeds the list from getDefaultPrinterList only while it
 * is still null. Each inner provider reads the list and period when its getChart is called,
 * queries the printer or usage-log manager once per selected printer, and then sets fonts and
 * shared formatting before returning the chart.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.web.components.SelectablePrinterList.SelectablePrinter;
import biz.brarorex.pcng.web.services.IChartProvider;
import biz.brarorex.pcng.web.util.ChartUtils;
import biz.brarorex.pcng.web.util.HistoryDaysEnum;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Page supports customer reporting and is intended to present charts related to
 * printer use.
 */
public abstract class PrinterCharts extends BasePaperCutPage implements PageRenderListener {
  private static final Log logger = LogFactory.getLog(PrinterCharts.class);

  /**
   * Used only by getDefaultPrinterList, as the last argument to findBasicPrinters after a 0.
   */
  private static final int DEFAULT_SELECTION_NUMBER = 10;

  public abstract PrinterManager getPrinterManager();

  public abstract UsageLogManager getUsageLogManager();

  public abstract List<SelectablePrinter> getSelectablePrinterList();

  public abstract void setSelectablePrinterList(List<SelectablePrinter> selectablePrinterList);

  public abstract HistoryDaysEnum getHistoryDays();

  /**
   * Runs before each render, but only fills the list while it is null, so a list that already
   * holds the user's ticks is kept rather than reset to the defaults.
   */
  public void pageBeginRender(PageEvent ev) {
    if (getSelectablePrinterList() == null) {
      setSelectablePrinterList(getDefaultPrinterList());
    }
  }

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
   * The submit only writes the selected names to the debug log; the charts follow the new ticks
   * because each provider reads getSelectablePrinterList when it draws.
   */
  public void formSubmit(IRequestCycle cycle) {
    for (SelectablePrinter sp : getSelectablePrinterList()) {
      if (sp.isSelected() && logger.isDebugEnabled()) {
        logger.debug(sp.getDisplayName());
      }
    }
  }

  public class PrinterTrendChartProvider implements IChartProvider {
    protected PrinterTrendChartProvider() {
    }

    public JFreeChart getChart() {
      TimeSeriesCollection tsc = new TimeSeriesCollection();

      for (SelectablePrinter sp : getSelectablePrinterList()) {
        if (!sp.isSelected()) {
          continue;
        }

        Printer printer = getPrinterManager().getPrinterById(sp.getId());
        int days = HistoryDaysEnum.toDaysAsInt(getHistoryDays());
        // Element 0 of the returned array is taken as today, and each later element as one day
        // earlier.
        Integer[] history = getPrinterManager().getDailyPagesHistory(printer, days);

        TimeSeries timeSeries = new TimeSeries(printer.getDisplayName());

        // The calendar starts at today's midnight and steps back one day per element, so a
        // 3-element history is stamped today, today-1 and today-2.
        Calendar cal = Calendar.getInstance();
        cal.setTime(DateTimeUtils.truncateTime(new Date()));

        for (int i = 0; i < history.length; i++) {
          timeSeries.add(new org.jfree.data.time.Day(cal.getTime()), history[i]);
          cal.add(Calendar.DATE, -1);
        }

        tsc.addSeries(timeSeries);
      }

      // The three booleans turn the legend on and tooltips and URLs off, giving one legend entry
      // per selected printer.
      JFreeChart chart = ChartFactory.createTimeSeriesChart(getTrendChartTitle(), getMessage("DATE"), getMessage("PAGES"), tsc, true, false, false);

      java.awt.Font font = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 13);
      chart.getTitle().setFont(font);
      // createTimeSeriesChart builds an XYPlot with a DateAxis domain and a NumberAxis range,
      // which the casts below rely on; integer tick units keep page counts from showing fractions,
      // and the date labels use the page locale's short format.
      XYPlot plot = chart.getXYPlot();
      plot.getDomainAxis().setLabelFont(font);
      plot.getRangeAxis().setLabelFont(font);

      ((NumberAxis) plot.getRangeAxis()).setStandardTickUnits(NumberAxis.createIntegerTickUnits());
      ((DateAxis) plot.getDomainAxis()).setDateFormatOverride(DateTimeUtils.getShortDateFormat(getPage().getLocale()));

      plot.getRangeAxis().setTickLabelFont(font);
      ((DateAxis) plot.getDomainAxis()).setTickLabelFont(font);

      ChartUtils.formatCommonChartElements(chart);

      return chart;
    }
  }

  public class PrinterUtilizationChartProvider implements IChartProvider {
    protected PrinterUtilizationChartProvider() {
    }

    public JFreeChart getChart() {
      DefaultPieDataset piedataset = new DefaultPieDataset();

      for (SelectablePrinter sp : getSelectablePrinterList()) {
        if (!sp.isSelected()) {
          continue;
        }

        Printer printer = getPrinterManager().getPrinterById(sp.getId());

        if (logger.isDebugEnabled()) {
          logger.debug("Adding printer data: " + printer.getDisplayName() + " : " + printer.getPrintStatistics().getTotalPages());
        }

        PrinterUsageLogFilter filter = new PrinterUsageLogFilter();
        filter.setPrinter(printer);

        Date dateNow = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateNow);
        // The lower bound is midnight at the start of the day N days back; for example, with 7
        // days on the 10th at 15:00 it becomes the 3rd at 00:00.
        int days = HistoryDaysEnum.toDaysAsInt(getHistoryDays());
        cal.add(Calendar.DATE, -days);
        filter.setMinDate(DateTimeUtils.truncateTime(cal.getTime()));

        // Only YESTERDAY gets an upper bound, at the end of yesterday; every other period has no
        // maximum date set on the filter.
        if (getHistoryDays() == HistoryDaysEnum.YESTERDAY) {
          filter.setMaxDate(DateTimeUtils.getEndOfYesterday(dateNow));
        }

        int pages = getUsageLogManager().getPrintLogsTotalPageSummary(filter);
        // Slices are keyed by display name, so a second printer with the same display name
        // replaces the first one's value instead of adding a slice.
        piedataset.setValue(printer.getDisplayName(), pages);
      }

      JFreeChart chart = ChartFactory.createPieChart(getUtilizationChartTitle(), piedataset, true, false, false);

      java.awt.Font font = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 13);
      chart.getTitle().setFont(font);
      PiePlot pieplot = (PiePlot) chart.getPlot();
      // The message appears when the pie has nothing to draw, for example when no printer is
      // ticked.
      pieplot.setNoDataMessage(getMessage("NO_DATA"));
      pieplot.setCircular(true);
      // Printers with zero pages in the period get no slice.
      pieplot.setIgnoreZeroValues(true);

      ChartUtils.formatCommonChartElements(chart);

      return chart;
    }
  }

  public class AverageJobSizeChartProvider implements IChartProvider {
    protected AverageJobSizeChartProvider() {
    }

    public JFreeChart getChart() {
      DefaultCategoryDataset dataset = new DefaultCategoryDataset();

      // The first pass checks whether every selected printer is on one server and stops at the
      // first name that differs.
      Boolean isServerNameSame = true;
      String previousServerName = null;
      for (SelectablePrinter sp : getSelectablePrinterList()) {
        if (!sp.isSelected()) {
          continue;
        }

        String serverName = getPrinterManager().getPrinterById(sp.getId()).getServerName();
        if (previousServerName == null) {
          previousServerName = serverName;
        } else if (!previousServerName.equals(serverName)) {
          isServerNameSame = false;
          break;
        }
      }

      for (SelectablePrinter sp : getSelectablePrinterList()) {
        if (!sp.isSelected()) {
          continue;
        }

        Printer printer = getPrinterManager().getPrinterById(sp.getId());

        if (logger.isDebugEnabled()) {
          logger.debug("Adding printer data: " + printer.getDisplayName() + " : " + printer.getPrintStatistics().getTotalPages());
        }

        PrinterUsageLogFilter filter = new PrinterUsageLogFilter();
        filter.setPrinter(printer);

        Date dateNow = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateNow);
        int days = HistoryDaysEnum.toDaysAsInt(getHistoryDays());
        cal.add(Calendar.DATE, -days);
        filter.setMinDate(DateTimeUtils.truncateTime(cal.getTime()));

        if (getHistoryDays() == HistoryDaysEnum.YESTERDAY) {
          filter.setMaxDate(DateTimeUtils.getEndOfYesterday(dateNow));
        }

        double avgPagesPerDoc = getUsageLogManager().getPrintLogsAvgPagesPerDoc(filter);
        // On a single server the bare printer name is enough as the bar label; across servers the
        // shortened display name is used to tell the printers apart. Every bar shares the one row
        // key "average", so bars with the same label overwrite each other.
        if (isServerNameSame) {
          dataset.addValue(avgPagesPerDoc, "average", printer.getPrinterName());
        } else {
          dataset.addValue(avgPagesPerDoc, "average", printer.getShortenedDisplayName());
        }
      }

      // The chart is horizontal so that long printer names fit on the category axis; the legend,
      // tooltips and URLs are all off because there is only one series.
      JFreeChart chart =
          ChartFactory.createBarChart(getAverageJobSizeChartTitle(), getMessage("PRINTERS"), getMessage("AVERAGE_PAGES_PER_JOB"), dataset,
              PlotOrientation.HORIZONTAL, false, false, false);

      java.awt.Font font = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 13);
      chart.getTitle().setFont(font);
      chart.getCategoryPlot().getDomainAxis().setLabelFont(font);
      chart.getCategoryPlot().getRangeAxis().setLabelFont(font);

      ChartUtils.formatCommonChartElements(chart);

      return chart;
    }
  }

  /**
   * Excludes templates, limits the device type to "PRINTER", and passes an empty search string;
   * every printer found starts out selected, so the first render charts all of them.
   */
  public List<SelectablePrinter> getDefaultPrinterList() {
    List<SelectablePrinter> l = new ArrayList<SelectablePrinter>();

    PrinterFilter pf = new PrinterFilter();
    pf.setIncludeTemplate(false);
    pf.setDeviceTypeStr("PRINTER");
    List<BasicPrinter> devices = getPrinterManager().findBasicPrinters(pf, "", false, 0, DEFAULT_SELECTION_NUMBER);

    for (BasicPrinter p : devices) {
      l.add(new SelectablePrinter(p, true, getLocale()));
    }

    return l;
  }
}
