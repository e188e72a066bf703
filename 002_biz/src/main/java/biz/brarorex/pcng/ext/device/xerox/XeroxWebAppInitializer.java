/*
 * Creates three CXF servlets when the web application starts, one each for inbound traffic,
 * conversation authentication and job limits. Each servlet gets its own static SpringBus, whose id
 * is set to the servlet's name. The static getters expose each bus so that endpoints published on
 * it are served by the servlet holding that bus.
 */
package biz.brarorex.pcng.ext.device.xerox;

import jakarta.servlet.ServletContext;

import org.apache.cxf.bus.spring.SpringBus;
import org.apache.cxf.transport.servlet.CXFServlet;
import org.springframework.context.annotation.Profile;
import org.springframework.web.WebApplicationInitializer;

@Profile("!test")
public class XeroxWebAppInitializer implements WebApplicationInitializer {

    /**
     * Each bus is created once when the class loads and is shared by the matching getter and
     * servlet.
     */
    private static final SpringBus springBusInbound = new SpringBus();
    private static final SpringBus springBusConvAuth = new SpringBus();
    private static final SpringBus springBusJobLimits = new SpringBus();

    public static final String SERVLET_NAME = "cxfXerox";
    public static final String SERVLET_NAME_CONV_AUTH = "cxfXeroxConvAuth";
    public static final String SERVLET_NAME_JOB_LIMITS = "cxfXeroxJobLimits";

    public static SpringBus getSpringBusInbound() {
        return springBusInbound;
    }
    public static SpringBus getSpringBusConvAuth() { return springBusConvAuth; }
    public static SpringBus getSpringBusJobLimits() { return springBusJobLimits; }

    public void onStartup(ServletContext servletContext) {
        addServlet(SERVLET_NAME, springBusInbound, servletContext);
        addServlet(SERVLET_NAME_CONV_AUTH, springBusConvAuth, servletContext);
        addServlet(SERVLET_NAME_JOB_LIMITS, springBusJobLimits, servletContext);
    }

    private void addServlet(String servletName, SpringBus springBus, ServletContext servletContext) {
        final CXFServlet cxfServlet = new CXFServlet();

        // Giving each bus the servlet's name tells the three buses apart.
        springBus.setId(servletName);
        cxfServlet.setBus(springBus);

        servletContext.addServlet(servletName, cxfServlet);
    }
}
