/*
 * Registers the controller together with Jersey's JSP feature, which renders the Viewable pages
 * the controller returns.
 */
package biz.brarorex.pcng.ext.device.hp.futuresmart.ui;

import jakarta.ws.rs.core.Application;

import java.util.Set;

import org.glassfish.jersey.server.mvc.jsp.JspMvcFeature;

public class HPFutureSmartRESTApplication extends Application
{
    @Override
    public Set<Class<?>> getClasses()
    {
        return Set.of(HPFutureSmartController.class, JspMvcFeature.class);
    }
}
