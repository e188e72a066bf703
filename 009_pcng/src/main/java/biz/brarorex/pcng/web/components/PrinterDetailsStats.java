/*
 * Shows recent usage of one printer as a summary statistics table and a daily pages bar chart,
 * both covering the number of days chosen in the history selector. prepareForRender builds a
 * usage-log filter for the printer that starts at midnight that many days ago and stores the
 * resulting summary in a component property for the template. The chart comes from an inner
 * provider that fetches per-day page counts from the printer manager and plots them against dates
 * counted back from today. formSubmit does nothing itself; posting the form carries the history
 * selection into the next render.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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

public abstract class PrinterDetailsStats extends BaseComponent {

	private final static Log logger = LogFactory
			.getLog(PrinterDetailsStats.class);

	public abstract HistoryDaysEnum getHistoryDays();

	public abstract Printer getPrinter();

	public abstract UsageLogManager getUsageLogManager();

	public abstract PrinterManager getPrinterManager();

	public abstract void setPrinterUsageSummaryStatistics(
			PrinterUsageSummaryStatistics printerPrintUsageSummary);

	public IPropertySelectionModel getHistoryDaysSelectionModel() {
		return new LocalizedEnumPropertySelectionModel(
				HistoryDaysEnum.getEnumList(), getLocale());
	}

	public void formSubmit(IRequestCycle cycle) {
	}

	@Override
	protected void prepareForRender(IRequestCycle cycle) {
		super.prepareForRender(cycle);

		// Without a printer the error is only logged and the statistics property is left unset.
		if (getPrinter() == null) {
			logger.error("No printer supplied to component");
		} else {
			PrinterUsageLogFilter filter = new PrinterUsageLogFilter();
			filter.setPrinter(getPrinter());
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());

			// With a period of 7 days, rendering on a Wednesday at 14:20 sets the minimum date to
			// midnight on the previous Wednesday.
			int days = HistoryDaysEnum.toDaysAsInt(getHistoryDays());
			cal.add(Calendar.DATE, -days);
			filter.setMinDate(DateTimeUtils.truncateTime(cal.getTime()));

			PrinterUsageSummaryStatistics stats = getUsageLogManager()
					.getPrintLogsDetailedSummary(filter);
			setPrinterUsageSummaryStatistics(stats);
		}
	}

	public String getTableTitle() {
		int days = HistoryDaysEnum.toDaysAsInt(getHistoryDays());
		return format("TITLE_STATISTICS", getPrinter().getDisplayName(),
				Integer.toString(days));
	}

	/**
	 * A new provider is created on each call and reads the current history selection only when the
	 * chart is generated.
	 */
	public IChartProvider getChartProvider() {
		return new HistoryChartProvider();
	}

	public String getChartTitle() {
		return format("TITLE_USE_HISTORY", getPrinter().getPrinterName());
	}

	public class HistoryChartProvider implements IChartProvider {

		protected HistoryChartProvider() {
			super();
		}

		public JFreeChart getChart() {

			// The loop below treats history[0] as today and history[i] as i days earlier.
			int days = HistoryDaysEnum.toDaysAsInt(getHistoryDays());
			Integer[] history = getPrinterManager().getDailyPagesHistory(
					getPrinter(), days);

			TimeSeries series = new TimeSeries("history", "day", "pages",
					Day.class);

			// Truncating to midnight keeps each step back landing on the start of a calendar day.
			Calendar cal = Calendar.getInstance();
			cal.setTime(DateTimeUtils.truncateTime(new Date()));

			for (int i = 0; i < history.length; i++) {
				// Each index maps to a distinct day, so no Day is added to the series twice.
				series.add(new Day(cal.getTime()), history[i]);
				cal.add(Calendar.DATE, -1);
			}

			JFreeChart chart = ChartFactory.createXYBarChart(getChartTitle(),
					getMessage("DAY"), true, getMessage("PAGES"),
					new TimeSeriesCollection(series), PlotOrientation.VERTICAL,
					false, false, false);

			// One plain 13-point font is shared by the title, both axis labels and the date tick
			// labels.
			Font f = new Font("SansSerif", Font.PLAIN, 13);
			chart.getTitle().setFont(f);
			XYPlot plot = chart.getXYPlot();
			plot.getDomainAxis().setLabelFont(f);
			plot.getRangeAxis().setLabelFont(f);

			((DateAxis) plot.getDomainAxis()).setTickLabelFont(f);
			((NumberAxis) plot.getRangeAxis())
					.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			plot.getRenderer().setSeriesPaint(0, ChartUtils.LINE_COLOR);

			// Ensure that we don't use the default date format if there are
			// more than 2 values on the chart
			if (history.length > 2) {
				((DateAxis) plot.getDomainAxis())
						.setDateFormatOverride(DateTimeUtils
								.getShortDateFormat(getPage().getLocale()));
			}

			// The shared chart formatting is applied after all the chart-specific settings above.
			ChartUtils.formatCommonChartElements(chart);
			return chart;

		}

	}

}
