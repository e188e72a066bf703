/*
 * Registers a device family's filters and servlets, with their URL mappings, in the servlet
 * context once the bean has been built. The PostConstruct method runs four hooks in a fixed order:
 * filter registration, filter mapping, servlet registration, servlet mapping. The hooks do nothing
 * by default; subclasses override them and call the protected helpers, which share the one servlet
 * context. The mapping helpers look registrations up by name, so a name must be registered in an
 * earlier step. A missing name or a conflicting pattern is logged as a warning rather than thrown,
 * and startup goes on.
 */
package com.papercut.device.web.config;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRegistration;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers a device family's servlets and filters, and their URL mappings, with the servlet
 * context once the bean is created. Subclasses override the steps they need.
 */
public abstract class DeviceWebServletInitializer {

    private static final Logger logger = LoggerFactory.getLogger(DeviceWebServletInitializer.class);

    /**
     * Set once in the constructor; every helper registers into and looks up from this one context.
     */
    protected final ServletContext servletContext;

    protected DeviceWebServletInitializer(final ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    @PostConstruct
    public void initialize() {
        // Each mapping step looks registrations up by name, so it must follow the matching
        // registration step; reversed, every lookup finds nothing and only a warning is logged.
        addFiltersRegistration();
        addFiltersMapping();
        addServletsRegistration();
        addServletsMapping();
    }

    protected void addFiltersRegistration() {
    }

    protected void addFiltersMapping() {
    }

    protected void addServletsRegistration() {
    }

    protected void addServletsMapping() {
    }

    protected void registerFilter(final String filterName, final Class<? extends Filter> filterClass) {
        logger.debug("Registering filter {}: {}", filterName, filterClass.getName());
        // The servlet API returns null for a name already in use and keeps the first class; that
        // result is not checked here, so a repeated name leaves the earlier filter in place.
        servletContext.addFilter(filterName, filterClass);
    }

    /**
     * Maps an already registered filter (after the filters declared so far) to the URL patterns.
     */
    protected void registerFilterMapping(final String filterName, final Set<String> urlPatterns) {
        // Null when no filter of this name was added earlier; the mapping is then skipped with a
        // warning.
        FilterRegistration registration = servletContext.getFilterRegistration(filterName);
        if (registration == null) {
            logger.warn("Filter {} is not registered, cannot map it to {}", filterName, urlPatterns);
            return;
        }
        // Only plain REQUEST dispatches pass through the filter, not forwards, includes or error
        // dispatches; isMatchAfter true appends it after the mappings already declared, so filters
        // run in the order this method is called.
        registration.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true,
                urlPatterns.toArray(new String[0]));
    }

    protected void registerServlet(final String servletName, final Class<? extends Servlet> servletClass) {
        // Same as the three-argument form, with no init parameters.
        registerServlet(servletName, servletClass, Collections.emptyMap());
    }

    protected void registerServlet(final String servletName, final Class<? extends Servlet> servletClass,
            final Map<String, String> initParameters) {
        logger.debug("Registering servlet {}: {}", servletName, servletClass.getName());
        ServletRegistration.Dynamic registration = servletContext.addServlet(servletName, servletClass);
        // The servlet API returns null when the name is already registered; the earlier servlet
        // stays and these init parameters are not applied.
        if (registration == null) {
            logger.warn("Servlet {} is already registered", servletName);
            return;
        }
        registration.setInitParameters(initParameters);
    }

    /**
     * Maps an already registered servlet to the URL patterns.
     */
    protected void addServletUrlMappings(final String servletName, final Set<String> urlPatterns) {
        // Null when no servlet of this name was registered in the earlier step.
        ServletRegistration registration = servletContext.getServletRegistration(servletName);
        if (registration == null) {
            logger.warn("Servlet {} is not registered, cannot map it to {}", servletName, urlPatterns);
            return;
        }
        // The returned set holds the patterns already mapped to another servlet; under the servlet
        // API, when any pattern conflicts, none of this call's patterns are added, so a warning
        // here means the whole set was left unmapped.
        Set<String> conflicts = registration.addMapping(urlPatterns.toArray(new String[0]));
        if (!conflicts.isEmpty()) {
            logger.warn("URL patterns {} of servlet {} are already mapped elsewhere", conflicts, servletName);
        }
    }
}
