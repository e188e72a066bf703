/*
 * Lists the classes a JAX-RS runtime registers for the dashboard: the controller, one provider per
 * injected service type, and Jersey's JSP MVC feature, which lets the controller return Viewable
 * JSP pages.
 */
package biz.brarorex.pcng.web.environment;

import biz.brarorex.pcng.webservices.rest.providers.ConfigManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.CreditUtilitiesProvider;
import biz.brarorex.pcng.webservices.rest.providers.EraserDevicesModelProvider;
import biz.brarorex.pcng.webservices.rest.providers.ScriptSetsProvider;
import biz.brarorex.pcng.webservices.rest.providers.TransactionHelperProvider;
import biz.brarorex.pcng.webservices.rest.providers.UserManagerProvider;

import jakarta.ws.rs.core.Application;

import java.util.Set;

import org.glassfish.jersey.server.mvc.jsp.JspMvcFeature;

/**
 * JAX-RS REST application for the Environmental Dashboard.
 */
public class EnvironmentalDashboardRESTApplication extends Application {

    /**
     * Set.of throws on duplicate entries, so each class may appear only once. The controller's
     * request and response constructor arguments have no provider listed here.
     */
    @Override
    public Set<Class<?>> getClasses() {
        // The REST controller, the providers for its dependencies and JSP MVC support.

        return Set.of(
                EnvironmentalDashboardController.class,
                EraserDevicesModelProvider.class,
                TransactionHelperProvider.class,
                ConfigManagerProvider.class,
                UserManagerProvider.class,
                CreditUtilitiesProvider.class,
                ScriptSetsProvider.class,
                JspMvcFeature.class
        );
    }
}
