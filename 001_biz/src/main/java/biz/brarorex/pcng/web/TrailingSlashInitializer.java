package biz.brarorex.pcng.web;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.util.EnumSet;

import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.filter.UrlHandlerFilter;

/**
 * Spring 6 no longer matches "/path/" to a handler mapped at "/path". This initializer keeps the
 * old behaviour for the Spring MVC API: a request whose path ends in a slash is passed on with the
 * trailing slash removed. The container finds it during its WebApplicationInitializer scan.
 */
public class TrailingSlashInitializer implements WebApplicationInitializer {

    static final String FILTER_NAME = "trailingSlashFilter";

    static final String API_PATTERN = "/api/**";

    static final String PROXY_PREFIX = "/api/print-deploy/";

    @Override
    public void onStartup(final ServletContext servletContext) {
        final UrlHandlerFilter handler = UrlHandlerFilter.trailingSlashHandler(API_PATTERN).wrapRequest().build();
        // The print deploy proxy (PrintDeployProxyController) passes paths on as they came: its
        // admin UI is "/print-deploy/admin/", with the slash.
        final Filter filter = (request, response, chain) -> {
            if (((HttpServletRequest) request).getRequestURI()
                    .startsWith(servletContext.getContextPath() + PROXY_PREFIX)) {
                chain.doFilter(request, response);
            } else {
                handler.doFilter(request, response, chain);
            }
        };
        final FilterRegistration.Dynamic registration = servletContext.addFilter(FILTER_NAME, filter);
        // addFilter gives null when a filter of that name is already registered.
        if (registration != null) {
            registration.setAsyncSupported(true);
            registration.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/api/*");
        }
    }
}
