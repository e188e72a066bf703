/*
 * At web application start, outside the test profile, registers two CXF servlets. Each servlet is
 * bound to its own static SpringBus, so the Toshiba services and the scan service run on separate
 * buses. The static getters return the same bus instances the servlets use.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import jakarta.servlet.ServletContext;

import org.apache.cxf.bus.spring.SpringBus;
import org.apache.cxf.transport.servlet.CXFServlet;
import org.springframework.context.annotation.Profile;
import org.springframework.web.WebApplicationInitializer;

@Profile("!test")
public class ToshibaWebAppInitializer implements WebApplicationInitializer {

    private final static SpringBus springBus = new SpringBus();
    private final static SpringBus springBusScanService = new SpringBus();

    public static final String SERVLET_NAME = "cxfToshiba";
    public static final String SERVLET_NAME_SCAN_SERVICE = "cxfToshibaScanService";

    public static SpringBus getSpringBus() {
        return springBus;
    }

    public static SpringBus getSpringBusScanService() {
        return springBusScanService;
    }

    /**
     * Called when the application starts.
     */
    @Override
    public void onStartup(final ServletContext servletContext) {
        addServlet(SERVLET_NAME, springBus, servletContext);
        addServlet(SERVLET_NAME_SCAN_SERVICE, springBusScanService, servletContext);
    }

    private void addServlet(final String servletName, final SpringBus springBus, final ServletContext servletContext) {
        final CXFServlet cxfServlet = new CXFServlet();
        // Each bus takes its servlet name as its id, giving cxfToshiba and cxfToshibaScanService.
        springBus.setId(servletName);
        cxfServlet.setBus(springBus);
        servletContext.addServlet(servletName, cxfServlet);
    }
}
