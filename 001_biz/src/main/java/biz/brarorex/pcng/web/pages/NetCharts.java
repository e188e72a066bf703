/*
 * Builds the net usage statistics page and its two daily bar charts. On each render,
 * pageBeginRender turns the selected history days into a minimum date, asks UsageLogManager for
 * summary statistics and stores them on the page. The two inner chart providers read the same
 * history-days selection and manager each time getChart is called, lay the per-day values out
 * backwards from today, and style the chart the same way. The title getters also read that
 * selection, so tables, titles and charts all cover the same number of days.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.NetUsageLogFilter;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.reports.NetUsageSummaryStatistics;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.web.services.IChartProvider;
import biz.brarorex.pcng.web.util.ChartUtils;
import biz.brarorex.pcng.web.util.HistoryDaysEnum;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import java.awt.Color;
import java.util.Calendar;
import java.util.Date;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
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

/**
 * Provides charts for net usage.
 */
public abstract class NetCharts
	extends BasePaperCutPage
	implements PageRenderListener
{
    /**
     * Filled on every render by pageBeginRender and read by the page template.
     */
    public abstract void setNetUsageSummaryStatistics(NetUsageSummaryStatistics netUsageSummaryStatistics);
    
    /**
     * The history-days selection bound to the form; it drives the filter, every title and both
     * charts.
     */
    public abstract HistoryDaysEnum getHistoryDays();
    
	public abstract UsageLogManager getUsageLogManager();

	/**
	 * Runs before each render, so the statistics are fetched again on every request with the
	 * current selection.
	 */
	public void pageBeginRender(PageEvent event) 
	{
			// Only the minimum date is set, so no other restriction is applied to the summary
			// query.
			NetUsageLogFilter filter = new NetUsageLogFilter();
			
			// when generating reports, restrict results to the
			// currently selected num of days:
            Calendar cal = Calendar.getInstance();
	        cal.setTime(new Date());	    			
	        int days = HistoryDaysEnum.toDaysAsInt(getHistoryDays());
	        // Steps back the selected number of days from now; for example, 7 days on the 10th
	        // gives the 3rd.
	        cal.add(Calendar.DATE, -days);
	        // The minimum date is the result of DateTimeUtils.getLastSecondOfDay applied to that
	        // earlier date, not the raw time of day.
	        filter.setMinDate(DateTimeUtils.getLastSecondOfDay(cal.getTime()));            
			
			NetUsageSummaryStatistics stats = getUsageLogManager().getNetLogsDetailedSummary(filter);
			
			setNetUsageSummaryStatistics(stats);
	}
	
	/**
	 * Viewing this page needs the internet section access right.
	 */
	@Override
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.CanAccessInternetSection);
	}
	
	public IPropertySelectionModel getHistoryDaysSelectionModel()
	{
		// A new model is built on each call, with labels in the page locale.
		return new LocalizedEnumPropertySelectionModel(HistoryDaysEnum.getEnumList(), getLocale());
	}
	
	
	public String getTableTitle()
	{
		int days = HistoryDaysEnum.toDaysAsInt(getHistoryDays());
		// The day count is inserted into the localized TITLE_STATISTICS message.
		return format("TITLE_STATISTICS", Integer.toString(days));
	}	
	
	public void formSubmit(IRequestCycle cycle)
	{
		
	}
	
	
	//*******************************************************************************************
	// Recent megabytes received chart
	//*******************************************************************************************
	
	/** Provide a title for the chart based on the history days selection. */
	public String getMegabytesReceivedChartTitle()
	{
		int days = HistoryDaysEnum.toDaysAsInt(getHistoryDays());
		return format("TITLE_BANDWIDTH_HISTORY", Integer.toString(days));
	}	
	
	public IChartProvider getMegabytesReceivedChartProvider()
	{
		return new MegabytesReceivedChartProvider();
	}	
	
	/**
	 * This is an inner, non-static class, so getChart reads the enclosing page's current history
	 * days and manager at call time rather than at construction.
	 */
	public class MegabytesReceivedChartProvider
	implements IChartProvider
	{
	    /**
	     * Created only through getMegabytesReceivedChartProvider.
	     */
	    protected MegabytesReceivedChartProvider()
	    {
	    
	    }
	    
    	public JFreeChart getChart()
    	{
    		int days = HistoryDaysEnum.toDaysAsInt(getHistoryDays());
    		// Array index 0 is today and higher indexes are earlier days, as the note below
    		// states.
    		Double[] history = getUsageLogManager().getNetLogsDailyReceivedDataHistory(days);
    		// The series is keyed by Day, so each point covers one calendar day.
    		TimeSeries series = new TimeSeries("history", "day", "mb", Day.class);
    		
    		// note that the 0 index is today, and the count decreases until the last entry in the array
    		// is the earliest day.  Therefore work backwards from today.  
    		Calendar cal = Calendar.getInstance();
    		// The date is truncated so that each Day built below starts from a plain date.
    		cal.setTime(DateTimeUtils.truncateTime(new Date()));			
    		// With 3 entries, index 0 maps to today, 1 to yesterday and 2 to two days ago;
    		// distinct days keep TimeSeries.add from rejecting a repeated period.
    		for (int i = 0; i < history.length; i++)
    		{
    			series.add(new Day(cal.getTime()), history[i]);
    			cal.add(Calendar.DATE, -1);
    		}
    		// The dateAxis argument is true, which is what makes the DateAxis cast below valid;
    		// legend, tooltips and URLs are all off.
    		JFreeChart chart = ChartFactory.createXYBarChart(
    					getMegabytesReceivedChartTitle(), 
    					getMessage("DAY"), 
    					true, 
    					getMessage("MEGABYTES_RECEIVED"), 
    					new TimeSeriesCollection(series), 
    					PlotOrientation.VERTICAL, 
    					false, 
    					false, 
    					false);		
    		
    		XYPlot plot = chart.getXYPlot();		
    		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
    		// Range ticks fall only on whole numbers.
    		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
    		
    		Color fillColor = new Color(66, 181, 123);
    		// Series 0 is the only series in the dataset.
    		plot.getRenderer().setSeriesPaint(0, fillColor);		
    		((DateAxis)plot.getDomainAxis()).setDateFormatOverride(DateTimeUtils.getShortDateFormat(getPage().getLocale()));
    		
    		// Shared chart styling is applied last, after the chart-specific settings.
    		ChartUtils.formatCommonChartElements(chart);
    		
    		return chart;
        }
	};	
	
	
    //*******************************************************************************************
    // Usage cost chart
    //*******************************************************************************************
	
	public String getUsageCostChartTitle()
	{
		int days = HistoryDaysEnum.toDaysAsInt(getHistoryDays());
		return format("TITLE_USAGE_COST_HISTORY", Integer.toString(days));
	}	
	
	public IChartProvider getUsageCostChartProvider()
	{
		return new UsageCostChartProvider();
	}	
	
	/**
	 * Same construction as the megabytes chart, but fed by the daily usage cost history and
	 * labelled for cost.
	 */
	public class UsageCostChartProvider
	implements IChartProvider
	{
	    protected UsageCostChartProvider()
	    {
	    
	    }
	    
    	public JFreeChart getChart()
    	{
    		int days = HistoryDaysEnum.toDaysAsInt(getHistoryDays());
    		// Uses the same index order as the megabytes history: 0 is today, going back one day
    		// per entry.
    		Double[] history = getUsageLogManager().getNetLogsDailyUsageCostHistory(days);
    		TimeSeries series = new TimeSeries("history", "day", "cost", Day.class);
    		
    		// note that the 0 index is today, and the count decreases until the last entry in the array
    		// is the earliest day.  Therefore work backwards from today.  
    		Calendar cal = Calendar.getInstance();
    		cal.setTime(DateTimeUtils.truncateTime(new Date()));			
    		for (int i = 0; i < history.length; i++)
    		{
    			series.add(new Day(cal.getTime()), history[i]);
    			cal.add(Calendar.DATE, -1);
    		}
    		// Same fixed arguments as the megabytes chart; only the title, the range label and the
    		// data differ.
    		JFreeChart chart = ChartFactory.createXYBarChart(
    		            getUsageCostChartTitle(), 
    					getMessage("DAY"), 
    					true, 
    					getMessage("USAGE_VALUE"), 
    					new TimeSeriesCollection(series), 
    					PlotOrientation.VERTICAL, 
    					false, 
    					false, 
    					false);		
    		
    		XYPlot plot = chart.getXYPlot();		
    		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
    		// Cost ticks are also whole numbers only, so fractional cost values fall between tick
    		// marks.
    		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
    		
    		Color fillColor = new Color(66, 181, 123);
    		plot.getRenderer().setSeriesPaint(0, fillColor);		
    		((DateAxis)plot.getDomainAxis()).setDateFormatOverride(DateTimeUtils.getShortDateFormat(getPage().getLocale()));
    		
    		ChartUtils.formatCommonChartElements(chart);
    		
    		return chart;
        }
	};	
}
