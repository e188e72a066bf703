/*
 * Abstract Tapestry component that shows a JFreeChart image. It acts as its own chart provider,
 * passing itself to each ChartAsset and forwarding chart creation to the bound IChartProvider. It
 * offers both a normal-size asset and a URL for a larger 800 by 800 rendering. Alt text falls back
 * to the chart name.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.web.services.ChartAsset;
import biz.brarorex.pcng.web.services.IChartProvider;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.jfree.chart.JFreeChart;

public abstract class Chart extends BaseComponent implements IChartProvider {
	
	private static final Log logger = LogFactory.getLog(Chart.class);
	
	/**
	 * Fixed size used for the enlarged chart link, independent of the bound width and height.
	 */
	private static final int ENLARGED_WIDTH = 800;
	private static final int ENLARGED_HEIGHT = 800;

	public abstract IChartProvider getChartProvider();
	
	public abstract int getWidth();	
	public abstract int getHeight();
	
	public abstract String getChartName();
	
	public abstract String getAlt();

	public ChartAsset getChartAsset() {
		IRequestCycle cycle = getPage().getRequestCycle();
		// Passing this as the provider makes the asset call back into getChart when the image is
		// produced.
		return new ChartAsset(cycle, this, getWidth(), getHeight(), getChartName());
	}

	public String getChartURL() {
		IRequestCycle cycle = getPage().getRequestCycle();

		ChartAsset asset = new ChartAsset(cycle, this, ENLARGED_WIDTH, ENLARGED_HEIGHT, getChartName());
		return asset.buildURL(cycle);
	}

	public JFreeChart getChart() {
		if (getChartProvider() == null) logger.error("No chart provider set");
		return getChartProvider().getChart();
	}

	public String getAltText() {
		// A null or empty alt binding falls back to the chart name.
		if (StringUtils.isEmpty(getAlt())) return getChartName();
		return getAlt();
	}
}
