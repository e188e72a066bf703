/*
 * Adjusts the XY charts that JasperReports renders with JFreeChart. The range axis gets
 * whole-number tick units, and when its bounds lie less than one unit apart the axis is reset to
 * run from zero to a rounded-up upper bound.
 */
package biz.brarorex.pcng.reports;

import net.sf.jasperreports.engine.JRAbstractChartCustomizer;
import net.sf.jasperreports.engine.JRChart;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;

public class ReportXyChartCustomizer extends JRAbstractChartCustomizer {

    public void customize(JFreeChart chart, JRChart jasperChart) {
        
        Plot plot = chart.getPlot();
        if (plot instanceof XYPlot) {
            ValueAxis valueAxis = ((XYPlot) plot).getRangeAxis();
            valueAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
            double upperBound = valueAxis.getUpperBound();
            double lowerBound = valueAxis.getLowerBound();

            // Widen a collapsed range so the chart does not render flat
            if (isValueOnBoundary(upperBound, lowerBound)) {
                // Example: bounds 4 and 4 give ceil(6 / 10) * 10 = 10, so the axis runs from 0 to
                // 10. An upper bound of 0 gives a range of 0 to 0.
                double newUpperBound = Math.ceil((upperBound * 1.5) / 10) * 10;
                valueAxis.setLowerBound(0);
                valueAxis.setUpperBound(newUpperBound);
            }
        }
    }
    
    
    private boolean isValueOnBoundary(double value, double boundary) {

        return Math.floor(Math.abs(value - boundary)) == 0;
    }
}
