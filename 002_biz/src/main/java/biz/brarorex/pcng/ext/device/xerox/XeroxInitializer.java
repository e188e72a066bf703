/*
 * Registers the web components for Xerox devices whenever the "test" profile is not active.
 * XeroxLogFilter covers all three Xerox SOAP paths, and the SOAP encoding and XML declaration
 * fixing filters cover the paths that need each one. A redirector servlet handles release pages.
 * Each SOAP path is routed to its own servlet, named by constants in XeroxWebAppInitializer.
 */
package biz.brarorex.pcng.ext.device.xerox;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.papercut.device.web.config.DeviceWebServletInitializer;
import com.papercut.server.lang.WebAppDefinitions;
import com.papercut.server.lang.ext.device.GeneralRedirectorServlet;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("!test")
public class XeroxInitializer extends DeviceWebServletInitializer {

    private static final String REDIRECT_SERVLET_NAME = "xerox-release-redirector";
    private static final String XEROX_LOG_FILTER = "XeroxLogFilter";
    /**
     * The redirector servlet receives the XeroxReleaseJobs page path as its redirect-url init
     * parameter and is mapped to everything under /device/xerox/release/.
     */
    private static final Map<String, String> REDIRECT_SERVLET_INIT_PARAMS = ImmutableMap
        .of("redirect-url", "/app?service=page/XeroxReleaseJobs");
    private static final Set<String> REDIRECT_SERVLET_URL_MAPPINGS = Collections.singleton("/device/xerox/release/*");
    /**
     * These three patterns must match the per-servlet mappings in addServletsMapping so that the
     * log filter sees every Xerox SOAP request.
     */
    private static final Set<String> XEROX_SOAP_URL_PATTERNS = ImmutableSet
        .of("/device/xerox-conv-auth/soap/*", "/device/xerox/eip2/job-limits/soap/*", "/device/xerox/soap/*");

    @Autowired
    public XeroxInitializer(final ServletContext servletContext) {
        super(servletContext);
    }

    @Override
    protected void addFiltersRegistration() {
        registerFilter(XEROX_LOG_FILTER, XeroxLogFilter.class);
    }

    @Override
    protected void addFiltersMapping() {
        registerFilterMapping(WebAppDefinitions.ServerFilters.FIX_SOAP_ENCODING_FILTER.getFilterName(),
            ImmutableSet.of("/device/xerox-conv-auth/soap/*", "/device/xerox/eip2/job-limits/soap/*"));

        registerFilterMapping(WebAppDefinitions.ServerFilters.FIX_XML_DECLARATION_FILTER.getFilterName(), Collections.singleton("/device/xerox/soap/*"));

        registerFilterMapping(XEROX_LOG_FILTER, XEROX_SOAP_URL_PATTERNS);
    }

    @Override
    protected void addServletsRegistration() {
        registerServlet(REDIRECT_SERVLET_NAME, GeneralRedirectorServlet.class, REDIRECT_SERVLET_INIT_PARAMS);
    }

    @Override
    protected void addServletsMapping() {
        // Release pages go to the redirector, and each SOAP prefix goes to a separate servlet, so
        // the three endpoints are not combined in one mapping.
        addServletUrlMappings(REDIRECT_SERVLET_NAME, REDIRECT_SERVLET_URL_MAPPINGS);
        // Each SOAP path goes to the CXF servlet whose bus publishes its endpoint (XeroxWebAppInitializer).
        addServletUrlMappings(XeroxWebAppInitializer.SERVLET_NAME, Collections.singleton("/device/xerox/soap/*"));
        addServletUrlMappings(XeroxWebAppInitializer.SERVLET_NAME_CONV_AUTH, Collections.singleton("/device/xerox-conv-auth/soap/*"));
        addServletUrlMappings(XeroxWebAppInitializer.SERVLET_NAME_JOB_LIMITS, Collections.singleton("/device/xerox/eip2/job-limits/soap/*"));
    }
}
