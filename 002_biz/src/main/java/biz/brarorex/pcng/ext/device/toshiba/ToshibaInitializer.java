/*
 * Registers the Toshiba web endpoints with the servlet container. SOAP URL patterns map to the
 * shared SOAP servlet, and a redirector servlet sends device browser requests to the Toshiba home
 * page. The log and SOAP-encoding filters are mapped onto the SOAP paths only. The three protected
 * methods are hooks of DeviceWebServletInitializer, which decides when they run. The bean is
 * skipped under the test profile.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.papercut.device.web.config.DeviceWebServletInitializer;
import com.papercut.server.lang.WebAppDefinitions;
import com.papercut.server.lang.ext.device.GeneralRedirectorServlet;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("!test")
public final class ToshibaInitializer extends DeviceWebServletInitializer {

    /**
     * The same name is used for registration and in SERVLET_MAPPINGS, so the two must match for
     * the URL mappings to reach the redirector.
     */
    final static String REDIRECT_SERVLET_NAME = "toshiba-redirector";

    protected final static List<String> SOAP_FILTERS = ImmutableList.of(
            WebAppDefinitions.ServerFilters.LOG_FILTER.getFilterName(),
            WebAppDefinitions.ServerFilters.FIX_SOAP_ENCODING_FILTER.getFilterName()
    );

    private static final Map<String, String> REDIRECT_SERVLET_INIT_PARAMS = ImmutableMap.of("redirect-url", "/app?service=page/ToshibaHome");

    private static final Set<String> SOAP_SERVLET_URL_MAPPINGS = ImmutableSet.of("/device/toshiba/soap/*", "/device-web/toshiba/scan-events/*");
    /**
     * OKI paths are included too, so those requests also land on the Toshiba home page.
     */
    final static Set<String> REDIRECT_SERVLET_URL_MAPPINGS = ImmutableSet.of("/device/toshiba/*", "/device/oki/*");

    /**
     * Maps each servlet name to its set of URL patterns.
     */
    private static final Map<String, Set<String>> SERVLET_MAPPINGS = ImmutableMap.of(
            WebAppDefinitions.ServerServlets.SOAP_SPRING_SERVLET.getServletName(), SOAP_SERVLET_URL_MAPPINGS,
            REDIRECT_SERVLET_NAME, REDIRECT_SERVLET_URL_MAPPINGS
    );

    @Autowired
    public ToshibaInitializer(final ServletContext servletContext) {
        super(servletContext);
    }

    protected void addFiltersMapping() {
        // Each filter is mapped to the SOAP URLs in list order, so the redirector paths get no
        // filters from here.
        SOAP_FILTERS.forEach(filter -> registerFilterMapping(filter, SOAP_SERVLET_URL_MAPPINGS));
    }

    protected void addServletsRegistration() {
        registerServlet(REDIRECT_SERVLET_NAME, GeneralRedirectorServlet.class, REDIRECT_SERVLET_INIT_PARAMS);
    }

    protected void addServletsMapping() {
        // Each map entry is passed as a servlet name and its URL pattern set.
        SERVLET_MAPPINGS.forEach(this::addServletUrlMappings);
    }
}
