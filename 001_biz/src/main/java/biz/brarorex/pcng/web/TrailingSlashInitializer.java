package biz.brarorex.pcng.web;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.ServletContext;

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

    @Override
    public void onStartup(final ServletContext servletContext) {
        final UrlHandlerFilter filter = UrlHandlerFilter.trailingSlashHandler(API_PATTERN).wrapRequest().build();
        final FilterRegistration.Dynamic registration = servletContext.addFilter(FILTER_NAME, filter);
        // addFilter gives null when a filter of that name is already registered.
        if (registration != null) {
            registration.setAsyncSupported(true);
            registration.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/api/*");
        }
    }
}
