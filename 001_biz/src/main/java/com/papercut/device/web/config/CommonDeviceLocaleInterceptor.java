/*
 * For a device web request, this finds the module whose URI prefix is a path segment of the
 * request URI. It then picks the DeviceLocaleResolver bean carrying that module's qualifier
 * annotation and applies the resolved locale both to LocaleContextHolder and to the request's
 * Spring LocaleResolver. When no module or resolver matches, or the resolver returns null, nothing
 * changes.
 */
package com.papercut.device.web.config;

import com.papercut.device.web.Module;
import com.papercut.device.web.ModuleRegistry;
import com.papercut.device.web.resource.DeviceLocaleResolver;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Sets the locale of a device page request to the one the module's {@link DeviceLocaleResolver}
 * gives for the device.
 */
@Component
public class CommonDeviceLocaleInterceptor implements HandlerInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(CommonDeviceLocaleInterceptor.class);

    private final ModuleRegistry moduleRegistry;
    private final ListableBeanFactory beanFactory;

    public CommonDeviceLocaleInterceptor(final ModuleRegistry moduleRegistry, final ListableBeanFactory beanFactory) {
        this.moduleRegistry = moduleRegistry;
        this.beanFactory = beanFactory;
    }

    @Override
    public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response,
            final Object handler) {
        Optional<Module> module = moduleRegistry.findByPath(request.getRequestURI());
        // For example, "/device-web/toshiba/login" matches a module with prefix "toshiba", and
        // that module's resolver then decides the locale.
        Locale locale = module.flatMap(this::localeResolverOf)
                .map(resolver -> resolver.resolveLocale(request))
                .orElse(null);
        if (locale != null) {
            logger.trace("Locale of request {}: {}", request.getRequestURI(), locale);
            LocaleContextHolder.setLocale(locale);
            // Setting the request's resolver as well keeps lookups through it in step with
            // LocaleContextHolder. A resolver that cannot change its locale throws
            // UnsupportedOperationException, which is only traced.
            LocaleResolver localeResolver = RequestContextUtils.getLocaleResolver(request);
            if (localeResolver != null) {
                try {
                    localeResolver.setLocale(request, response, locale);
                } catch (UnsupportedOperationException e) {
                    logger.trace("Locale resolver {} cannot change the locale", localeResolver);
                }
            }
        }
        // Always true, so locale handling never blocks a request.
        return true;
    }

    private Optional<DeviceLocaleResolver> localeResolverOf(final Module module) {
        // AopUtils.getTargetClass looks through a proxy to the bean's own class, so the qualifier
        // on the implementation is found. When several resolvers carry it, the first one wins.
        return beanFactory.getBeansOfType(DeviceLocaleResolver.class).values().stream()
                .filter(bean -> AnnotationUtils.findAnnotation(AopUtils.getTargetClass(bean), module.qualifier()) != null)
                .findFirst();
    }
}
