/*
 * Serves chart images as PNG through a Tapestry engine service. getLink puts the owning page name,
 * the requested width and height, and the component's id path (when it is not null) into the
 * service context, with tempSession as the one extra parameter. service later reads that same
 * context back to find the page or nested component, casts it to IChartProvider and streams its
 * chart. Both methods share the context order of page, width, height and optional id path, so
 * changing one means changing the other.
 */
package biz.brarorex.pcng.web.services;

import javax.imageio.IIOException;

import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IComponent;
import org.apache.tapestry.IPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.AbstractService;
import org.apache.tapestry.engine.IEngineServiceView;
import org.apache.tapestry.engine.ILink;
import org.apache.tapestry.request.ResponseOutputStream;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

public class ChartService extends AbstractService {

	static final String SERVICE_NAME = "chart";

	@Override
	public ILink getLink(IRequestCycle cycle, IComponent component, Object[] parameters) {

		// parameters must hold at least three Strings in the order width, height, tempSession. A
		// shorter array throws ArrayIndexOutOfBoundsException, and a non-String element throws
		// ClassCastException.
		int i = 0;
		String pageName = component.getPage().getPageName();
		String idPath = component.getIdPath();
		String width = (String) parameters[i++];
		String height = (String) parameters[i++];
		String tempSession = (String) parameters[i++];

		// A null idPath gives three context entries and any other gives four; service tells the
		// two cases apart by this count.
		String[] context;
		if (idPath == null) {
			context = new String[3];
		} else {
			context = new String[4];
		}
		i = 0;
		context[i++] = pageName;
		context[i++] = width;
		context[i++] = height;

		if (idPath != null) {
			context[i++] = idPath;
		}
		Object[] parms = new Object[] { tempSession };

		return constructLink(cycle, SERVICE_NAME, context, parms, true);
	}

	@Override
	public void service(IEngineServiceView engine, IRequestCycle cycle, ResponseOutputStream output) {
		int count = 0;
		String[] serviceContext = getServiceContext(cycle.getRequestContext());

		if (serviceContext != null) {
			count = serviceContext.length;
		}

		int minParams = 3;
		int maxParams = 4;
		// Only three or four context entries are accepted, so a fifth entry or a missing height
		// falls through to the ApplicationRuntimeException below. A non-numeric width or height
		// fails in parseInt with NumberFormatException.
		if (count >= minParams && count <= maxParams) {

			String pageName = serviceContext[0];
			int width = Integer.parseInt(serviceContext[1]);
			int height = Integer.parseInt(serviceContext[2]);

			// Each dimension may be at most 2000 pixels: 2000 by 1500 passes, while 2001 by 10 is
			// rejected.
			if (width > 2000 || height > 2000) {
				throw new IllegalArgumentException("Image dimensions exceed 2000 pixels");
			}

			String idPath = null;

			if (count == maxParams) {
				idPath = serviceContext[3];
			}

			IPage page = cycle.getPage(pageName);

			Object o = page;

			if (idPath != null) {
				o = page.getNestedComponent(idPath);
			}

			try {
				// If the target does not implement IChartProvider, this cast throws
				// ClassCastException, which is reported by the component's extended id. Any other
				// failure from getChart or from writing the PNG goes to the Throwable branch.
				IChartProvider chartProvider = (IChartProvider) o;
				JFreeChart chart = chartProvider.getChart();

				output.setContentType("image/png");
				ChartUtilities.writeChartAsPNG(output, chart, width, height);
			} catch (ClassCastException ex) {
				engine.reportException(
						"Component " + ((IComponent) o).getExtendedId() + " does not implement IChartProvider.", ex);
			} catch (IIOException e) {
				// The image could not be written; ignored
			} catch (Throwable ex) {
				engine.reportException("Error creating chart: " + ((IComponent) o).getExtendedId(), ex);
			}
		} else {
			throw new ApplicationRuntimeException("Invalid context list");
		}
	}

	@Override
	public String getName() {
		return SERVICE_NAME;
	}
}
