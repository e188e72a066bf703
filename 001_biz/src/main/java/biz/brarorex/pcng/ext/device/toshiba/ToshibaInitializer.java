/*
 * Wires the Toshiba servlets and filters into the servlet container when Spring creates this bean
 * outside the "test" profile. Both SOAP filters are mapped onto both SOAP URL patterns. A
 * redirector servlet is registered that sends /device/toshiba and /device/oki requests to the
 * Toshiba home page. The mapping table then attaches URL patterns to that redirector and to two
 * servlets named cxfToshiba and cxfToshibaScanService.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.papercut.device.web.config.DeviceWebServletInitializer;
import com.papercut.server.lang.WebAppDefinitions;
import com.papercut.server.lang.ext.device.GeneralRedirectorServlet;

import jakarta.servlet.ServletContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Initialize the Toshiba device service registration classes with Spring.
 */
@Component
@Profile("!test")
public final class ToshibaInitializer extends DeviceWebServletInitializer {

	static final String REDIRECT_SERVLET_NAME = "toshiba-redirector";

	private static final List<String> SOAP_FILTERS = ImmutableList.of(
			WebAppDefinitions.ServerFilters.LOG_FILTER.getFilterName(),
			WebAppDefinitions.ServerFilters.FIX_SOAP_ENCODING_FILTER.getFilterName());

	private static final Map<String, String> REDIRECT_SERVLET_INIT_PARAMS = ImmutableMap.of(
			"redirect-url", "/app?service=page/ToshibaHome");

	/**
	 * These patterns must match the cxf entries in SERVLET_MAPPINGS so the filters cover exactly
	 * those servlets; change both together.
	 */
	private static final Set<String> SOAP_SERVLET_URL_MAPPINGS = ImmutableSet.of(
			"/device/toshiba/soap/*",
			"/device-web/toshiba/scan-events/*");

	static final Set<String> REDIRECT_SERVLET_URL_MAPPINGS = ImmutableSet.of(
			"/device/toshiba/*",
			"/device/oki/*");

	/**
	 * Only the redirector is registered in addServletsRegistration; the two cxf servlets are
	 * mapped here by name only.
	 */
	private static final Map<String, Set<String>> SERVLET_MAPPINGS = ImmutableMap.of(
			"cxfToshiba", Collections.singleton("/device/toshiba/soap/*"),
			"cxfToshibaScanService", Collections.singleton("/device-web/toshiba/scan-events/*"),
			REDIRECT_SERVLET_NAME, REDIRECT_SERVLET_URL_MAPPINGS);

	@Autowired
	public ToshibaInitializer(final ServletContext servletContext) {
		super(servletContext);
	}

	@Override
	protected void addFiltersMapping() {
		// Each filter name is mapped to every pattern in SOAP_SERVLET_URL_MAPPINGS.
		SOAP_FILTERS.forEach((final String filter) -> registerFilterMapping(filter, SOAP_SERVLET_URL_MAPPINGS));
	}

	@Override
	protected void addServletsRegistration() {
		// The redirect-url init parameter tells GeneralRedirectorServlet where to send requests
		// matched by REDIRECT_SERVLET_URL_MAPPINGS.
		registerServlet(REDIRECT_SERVLET_NAME, GeneralRedirectorServlet.class,
				REDIRECT_SERVLET_INIT_PARAMS);
	}

	@Override
	protected void addServletsMapping() {
		SERVLET_MAPPINGS.forEach((final String servletName, final Set<String> urlMappings) -> {
			addServletUrlMappings(servletName, urlMappings);
		});
	}

}
