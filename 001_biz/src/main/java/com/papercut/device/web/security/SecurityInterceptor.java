/*
 * Checks each incoming request before its handler runs. It strips the context path to get the
 * request path and asks the module registry which module owns it. The request goes straight
 * through when no module owns it, when the module has opted out, or when the path matches one of
 * the module's exclude patterns. Otherwise the module's own security provider decides. If it
 * refuses, the browser is sent to the module's error address, or gets a 403 when there is none.
 * The provider and the error address come from the two beans that carry the module's qualifier
 * annotation.
 */
package com.papercut.device.web.security;

import com.papercut.device.web.Module;
import com.papercut.device.web.ModuleRegistry;
import com.papercut.device.web.resource.DeviceResources;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Lets a request to a module's device pages through only when the module's
 * {@link SecurityProvider} accepts it; otherwise the browser is redirected to the module's error
 * address. Modules that do not use the interceptor, and their excluded paths, are not checked.
 */
@Component
public class SecurityInterceptor implements HandlerInterceptor {

    /**
     * Paths (relative to a module's URI prefix) reachable before a user has logged in.
     */
    public static final Set<String> EXCLUDE_PATHS = Set.of("/*/login", "/*/login/**");

    private static final Logger logger = LoggerFactory.getLogger(SecurityInterceptor.class);

    private final ModuleRegistry moduleRegistry;
    private final ListableBeanFactory beanFactory;
    private final AntPathMatcher pathMatcher = new AntPathMatcher();

    public SecurityInterceptor(final ModuleRegistry moduleRegistry, final ListableBeanFactory beanFactory) {
        this.moduleRegistry = moduleRegistry;
        this.beanFactory = beanFactory;
    }

    @Override
    public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response,
            final Object handler) throws IOException {
        // The path is taken relative to the servlet context: URI "/app/device/home" with context
        // "/app" gives "/device/home", so module lookup and exclusion work the same under any
        // deployment path.
        String path = request.getRequestURI().substring(request.getContextPath().length());
        Optional<Module> module = moduleRegistry.findByPath(path);
        if (module.isEmpty() || !module.get().useSecurityInterceptor() || isExcluded(module.get(), path)) {
            return true;
        }
        // If no provider bean carries the module's qualifier, the request is let through
        // unchecked, the same as when the provider accepts it.
        Optional<SecurityProvider> provider = qualifiedBean(SecurityProvider.class, module.get().qualifier());
        if (provider.isEmpty() || provider.get().handle(request, response)) {
            return true;
        }
        // This is null both when no resources bean matches the qualifier and when that bean gives
        // no redirect URI, because map turns a null result into an empty Optional.
        String redirect = qualifiedBean(DeviceResources.class, module.get().qualifier())
                .map(resources -> resources.uriOfRedirectOnError(request))
                .orElse(null);
        logger.debug("Request {} refused, redirecting to {}", path, redirect);
        if (redirect == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else {
            // The error URI is relative to the context, so the context path is put back in front,
            // as it was stripped above.
            response.sendRedirect(request.getContextPath() + redirect);
        }
        // Returning false stops the handler chain; the response already holds the redirect or the
        // error.
        return false;
    }

    private boolean isExcluded(final Module module, final String path) {
        String prefix = "/" + module.uriPrefix();
        int start = path.indexOf(prefix + "/");
        String modulePath = start < 0 ? "/" : path.substring(start + prefix.length());
        return module.excludePaths().stream().anyMatch(pattern -> pathMatcher.match(pattern, modulePath));
    }

    /**
     * Gives the first bean of the type whose class, unwrapped from any AOP proxy, carries the
     * qualifier annotation, directly or through another annotation. If several match, the bean
     * factory's order decides.
     */
    private <T> Optional<T> qualifiedBean(final Class<T> type, final Class<? extends Annotation> qualifier) {
        return beanFactory.getBeansOfType(type).values().stream()
                .filter(bean -> AnnotationUtils.findAnnotation(AopUtils.getTargetClass(bean), qualifier) != null)
                .findFirst();
    }
}
