/*
 * Shared helpers for styling JFreeChart charts: a brand line colour, a compact date format, flat
 * bar painting with shadows, a US-locale override for date axes, and the locale used for currency
 * in charts. Every member is static and the private constructor blocks instantiation, so callers
 * apply these helpers to a chart or axis they have already built.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.LocaleUtils;

import java.awt.Color;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Optional;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;

public final class ChartUtils {
    public static final Color LINE_COLOR = new Color(0, 174, 90);
    /**
     * Starts as the root-locale short date style. The static block below tries to narrow it to day
     * and abbreviated month, e.g. 5 Mar; if the instance is not a SimpleDateFormat, the cast fails
     * and the short style stays.
     */
    public static DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT, Locale.ROOT);

    static {
        //use a short "day month" pattern where the format supports it
        try {
            ((SimpleDateFormat) DATE_FORMAT).applyPattern("d MMM");
        } catch (Exception ignored) {
        }
    }

    private ChartUtils() {}

    /**
     * Formating and styling a chart.
     * @param chart The actual chart
     */
    public static void formatCommonChartElements(JFreeChart chart) {
        Plot plot = chart.getPlot();
        // Only bar renderers on category or XY plots get the flat painter with shadows. Any other
        // plot or renderer type is left as it is, and only the white background below applies.
        if (plot instanceof CategoryPlot) {
            CategoryItemRenderer renderer = ((CategoryPlot) plot).getRenderer();
            if (renderer instanceof BarRenderer) {
                ((BarRenderer) renderer).setBarPainter(new StandardBarPainter());
                ((BarRenderer) renderer).setShadowVisible(true);
            }
        }
        else if (plot instanceof XYPlot) {
            XYItemRenderer renderer = ((XYPlot) plot).getRenderer();
            if (renderer instanceof XYBarRenderer) {
                ((XYBarRenderer) renderer).setBarPainter(new StandardXYBarPainter());
                ((XYBarRenderer) renderer).setShadowVisible(true);
            }
        }

        chart.setBackgroundPaint(Color.WHITE);
    }

    public static void setDateValueAxisLocaleToUSLocale(ValueAxis valueAxis) {
        if (valueAxis instanceof DateAxis) {
            ((DateAxis)valueAxis).setLocale(Locale.US);
        }
    }

    public static Locale getChartCurrencyLocale(ConfigManager configManager) {
        //uses the configured system default locale, falling back to the JVM default
        String systemDefaultLocale = configManager.getString("system.default-locale", Locale.getDefault().getDisplayName());

        // The configured value, or the JVM default display name when the setting is unset, is
        // parsed into a locale. If parsing yields null, the JVM default locale is returned
        // instead, so the result is never null.
        return Optional.ofNullable(LocaleUtils.getLocaleFromString(systemDefaultLocale)).orElse(Locale.getDefault());
    }
}
