package biz.brarorex.pcng.web.services;

import java.io.InputStream;

import org.apache.tapestry.IComponent;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.asset.AbstractAsset;

/**
 * The image of a chart drawn by a chart-providing component, served by the chart service at the
 * given size.
 */
public class ChartAsset extends AbstractAsset {

    private final IComponent chartProvider;
    private final int width;
    private final int height;
    private final String chartName;

    public ChartAsset(IRequestCycle cycle, IComponent chartProvider, int width, int height, String chartName) {
        super(null, null);
        this.chartProvider = chartProvider;
        this.width = width;
        this.height = height;
        this.chartName = chartName;
    }

    @Override
    public String buildURL(IRequestCycle cycle) {
        // The last parameter only makes each URL new so that browsers never show a cached chart.
        final Object[] parameters = {String.valueOf(width), String.valueOf(height),
                String.valueOf(System.currentTimeMillis())};
        return cycle.getEngine().getService(ChartService.SERVICE_NAME)
                .getLink(cycle, chartProvider, parameters).getURL();
    }

    @Override
    public InputStream getResourceAsStream(IRequestCycle cycle) {
        throw new UnsupportedOperationException("Chart " + chartName + " is only served through its URL");
    }
}
