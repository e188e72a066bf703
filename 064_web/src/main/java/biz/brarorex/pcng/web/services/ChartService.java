/*
 * Serves charts as PNG images through a Tapestry engine service. getLink puts the page name, width
 * and height into the service context, adds the component's id path when it has one, and passes
 * the chart name as a parameter. service reads that context back and checks its length and the
 * image size. It then validates the page, resolves either the page or its nested component, and
 * writes the chart that object supplies as PNG to the response.
 */
package biz.brarorex.pcng.web.services;

import java.io.IOException;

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

  public ILink getLink(
      IRequestCycle cycle, IComponent component, Object[] parameters) {

    // i counts the three parameters read below, so it ends at 3 and is reused to size the context
    // array.
    int i = 0;
    String pageName = component.getPage().getPageName();
    String idPath = component.getIdPath();

    String width = (String) parameters[i++];
    String height = (String) parameters[i++];
    String chartName = (String) parameters[i++];

    //if uses components, take into account their id path.
    String[] serviceContext;
    if (idPath != null) {
      // Pre-increment makes the array 4 long. For example, parameters {"400","300","sales"} with
      // id path "chart" give {page, "400", "300", "chart"}; without an id path the array stays at
      // 3.
      serviceContext = new String[++i]; // Should be 4 things: page name, width, height, 
                                        // and possibly an id path for the component
    } else {
      serviceContext = new String[i];
    }

    i = 0;
    serviceContext[i++] = pageName;
    serviceContext[i++] = width;
    serviceContext[i++] = height;
    
    if (idPath != null) {
      serviceContext[i++] = idPath;
    }
    
    Object[] params = { chartName };

    return constructLink(cycle, SERVICE_NAME, serviceContext, params, true);
  }

  public void service(IEngineServiceView engine, IRequestCycle cycle, ResponseOutputStream output)
      throws IOException
  {
    String[] serviceContext = getServiceContext(cycle.getRequestContext());
    
    // A missing context counts as length 0, so it fails the range check instead of throwing
    // NullPointerException.
    int len = serviceContext == null ? 0 : serviceContext.length;
    
    int maximum = 4;
    int minimum = 3;
    
    // Three entries address the page itself, and a fourth addresses a nested component by its id
    // path.
    if (len < minimum || len > maximum)
    throw new ApplicationRuntimeException("Invalid context list");
  
    String pageName = serviceContext[0];
    // A non-numeric width or height makes parseInt throw NumberFormatException before any page is
    // loaded.
    int width = Integer.parseInt(serviceContext[1]);
    int height = Integer.parseInt(serviceContext[2]);
    
    if(width > 2000 || height > 2000){
      throw new IllegalArgumentException("Image dimensions exceed 2000 pixels");
    }
    
    String idPath = null;
    if(len == maximum){
      idPath = serviceContext[3];
    }
    
    IPage page = cycle.getPage(pageName);
    
    // Validate, in case the page overrides pageValidate, etc.
    page.validate(cycle);
    
    Object o = idPath == null ? page : page.getNestedComponent(idPath);
    
    try{
      
      // A page or component that does not implement IChartProvider fails this cast and is reported
      // below with its extended id.
      IChartProvider provider = (IChartProvider)o;
      JFreeChart chart = provider.getChart();

      // Set the content type
      output.setContentType("image/png");

      // Create image
      
      ChartUtilities.writeChartAsPNG(output, chart,  width, height);

    }catch(ClassCastException ex){
      engine.reportException(
          "Component "
          + ((IComponent)o).getExtendedId()
          + " does not implement IChartProvider.",
          ex);
    } catch (IIOException e) {
      // Image output errors are ignored
    } catch (Throwable ex) {
      
      // Any other failure, including one raised while building the chart, is reported through the
      // engine with the object's extended id.
      engine.reportException(
          "Error creating chart: " + ((IComponent)o).getExtendedId(),
          ex);
    }
  }

  public String getName() {
    return SERVICE_NAME;
  }
}
