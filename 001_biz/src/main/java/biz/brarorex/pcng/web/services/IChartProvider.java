package biz.brarorex.pcng.web.services;

import org.jfree.chart.JFreeChart;

/**
 * A page or component that draws a chart; the chart service renders it as an image.
 */
public interface IChartProvider {

    JFreeChart getChart();
}
